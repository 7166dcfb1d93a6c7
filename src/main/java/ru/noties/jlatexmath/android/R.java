package ru.noties.jlatexmath.android;

/**
 * Resource IDs.
 */
public final class R {

  private R() {}

  public static final class attr {
    private attr() {}

    public static int jlmv_alignHorizontal = 2130771980;
    public static int jlmv_alignVertical = 2130771981;
    public static int jlmv_background = 2130771982;
    public static int jlmv_latex = 2130771983;
    public static int jlmv_textColor = 2130771984;
    public static int jlmv_textSize = 2130771985;
  }

  public static final class id {
    private id() {}

    public static int center = 2131099689;
    public static int end = 2131099696;
    public static int start = 2131099720;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] JLatexMathView = new int[] {
        2130771980,
        2130771981,
        2130771982,
        2130771983,
        2130771984,
        2130771985
      } ;
      public static int JLatexMathView_jlmv_alignHorizontal = 0;
      public static int JLatexMathView_jlmv_alignVertical = 1;
      public static int JLatexMathView_jlmv_background = 2;
      public static int JLatexMathView_jlmv_latex = 3;
      public static int JLatexMathView_jlmv_textColor = 4;
      public static int JLatexMathView_jlmv_textSize = 5;
  }
}
