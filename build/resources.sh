#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the library AARs that the dependency plugin
# copied to target/aar, puts their classes.jar on the class path (target/classes), mends the aapt v1
# parse errors in their res/, compiles the app's and the libraries' resources with Debian's aapt,
# and generates R for the app's packages (target/generated-sources/r) and for each library package
# (compiled here into target/classes). Skips the work when nothing changed since the last run.
set -eu
cd "$(dirname "$0")/.."
mkdir -p target
# one run at a time
[ -n "${RES_LOCKED:-}" ] || exec env RES_LOCKED=1 flock target/.lock bash "$0" "$@"
T=target
APP_R_PACKAGES="res:app:app.resources:resources"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# test AARs (Robolectric's androidx.test) go to the test class path (surefire's additionalClasspathElements)
mkdir -p $T/test-aar-classes
for aar in $T/test-aar/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/test-aars/$(basename "$aar" .aar)
  if [ ! -f "$d.done" ]; then mkdir -p "$d" && unzip -q -o "$aar" -d "$d" && unzip -q -o "$d/classes.jar" -d $T/test-aar-classes -x 'META-INF/*' && touch "$d.done"; fi
done

stamp=$T/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml build/resources.sh $T/aar -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi

# new resource ids: classes compiled against the old R are stale
rm -rf $T/aars $T/generated-sources/r $T/r-lib $T/test-classes $T/maven-status
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/r-lib
packages=""
resdirs=""
for aar in $T/aar/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  packages="$packages:$pkg"
  if [ -d "$d/res" ]; then
    # aapt v1 cannot read these forms: mend them in the unpacked copy
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    for f in "$d"/res/layout*/material_clock_period_toggle*.xml "$d"/res/layout*/material_timepicker_dialog.xml; do
      [ -e "$f" ] && sed -i 's#@id/#@+id/#g' "$f"
    done
    resdirs="$resdirs -S $d/res"
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J $T/r-lib -F $T/resources.ap_.tmp --extra-packages "$APP_R_PACKAGES$packages" \
  -S src/main/res $resdirs -A src/main/assets

# the app's R classes are compiled with its sources; the libraries' here
manifest_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
for p in $manifest_pkg ${APP_R_PACKAGES//:/ }; do
  dir=${p//.//}
  mkdir -p $T/generated-sources/r/$dir
  mv $T/r-lib/$dir/R.java $T/generated-sources/r/$dir/R.java
done
find $T/r-lib -name R.java > $T/r-lib/sources.txt
javac -nowarn -proc:none -encoding UTF-8 --release 8 -d $T/classes @$T/r-lib/sources.txt 2>&1 | grep -v 'warning' || true
mv $T/resources.ap_.tmp $T/resources.ap_
