#!/bin/sh -e
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:build-classpath wrote $1/aars.txt.
# 1. every AAR's classes.jar (+ libs/*.jar) is unzipped into $1/classes, so it is on every class path;
# 2. the app's assets are gathered: the AARs' assets, the runtime stand-in from stubs/ (where the real
#    runtime would lie) and the mermaid script from the npm registry's mermaid package;
# 3. aapt1 compiles app + library resources + assets into $1/res.ap_ for Robolectric, ids pinned
#    by src/main/res/values/public.xml, and writes R.java for each library package that has an R.txt,
#    except packages whose R.java is kept by hand in src/main/java; javac puts those R classes in $1/classes.
# Skipped when nothing it reads changed since its last run.
B=${1:-target}; cd $B
if [ -f res.stamp ] && cmp -s aars.txt aars.prev &&
   [ -z "$(find ../src/main/res ../src/main/AndroidManifest.xml ../stubs ../res.sh -newer res.stamp 2>/dev/null)" ]; then exit 0; fi
rm -rf aar gen assets; mkdir -p aar gen assets/runtime; i=0
for a in $(tr : ' ' < aars.txt); do
  i=$((i+1)); d=aar/$i; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/assets ] || cp -r $d/assets/. assets
done
[ ! -d ../stubs ] || cp -r ../stubs/. assets/runtime/
M=mermaid-12.4.1.tgz
[ -s $M ] || npm pack -q mermaid@12.4.1 >/dev/null 2>&1 || echo "mermaid script not fetched: diagrams show as code"
[ ! -s $M ] || tar -xzf $M -O package/dist/mermaid.min.js > assets/mermaid.min.js
rm -rf aar/*/res/values-v3?   # these reference API 30+ framework resources
sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' aar/*/res/values/*.xml  # aapt2-only tag; API 31 attr
P=$(for d in aar/*; do [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | sort -u |
  while read p; do [ -f ../src/main/java/$(echo $p | tr . /)/R.java ] || echo $p; done | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $(for d in aar/*/res; do echo -S $d; done) -A assets -F res.ap_ -J gen --custom-package ${P%%:*} --extra-packages ${P#*:}
javac -nowarn -d classes $(find gen -name R.java)
cp aars.txt aars.prev; touch res.stamp
