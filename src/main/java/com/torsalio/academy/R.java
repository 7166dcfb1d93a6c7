package com.torsalio.academy;

/** Application resource IDs. */
public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130903044;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131034119;
    public static int ic_launcher_monochrome = 2131034120;
    public static int ic_provider_deepseek = 2131034121;
    public static int ic_provider_moonshot = 2131034122;
    public static int ic_provider_openai = 2131034123;
    public static int ic_provider_qwen = 2131034124;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;
    public static int chat_bg_custom_image = 2131361801;
    public static int chat_bg_none = 2131361802;
    public static int resident_always = 2131361871;
    public static int resident_off = 2131361872;
    public static int resident_timed = 2131361873;
    public static int settings_chat_background = 2131361875;
    public static int settings_default_home = 2131361876;
    public static int settings_model = 2131361877;
    public static int settings_resident = 2131361878;
    public static int settings_stop_service = 2131361879;
    public static int settings_terminal = 2131361880;
    public static int settings_theme = 2131361881;
    public static int tab_chat = 2131361888;
    public static int tab_files = 2131361889;
    public static int tab_settings = 2131361890;
    public static int theme_custom = 2131361892;
    public static int theme_dark = 2131361893;
    public static int theme_light = 2131361894;
    public static int theme_system = 2131361895;
  }

  public static final class style {
    private style() {}

    public static int Theme_MeowAcademy = 2131427338;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131558400;
    public static int data_extraction_rules = 2131558401;
    public static int file_paths = 2131558402;
  }
}
