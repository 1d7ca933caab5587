#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run at generate-sources (see pom.xml):
# unpacks the AARs that dependency:copy-dependencies put in $out/aars/{main,test}, puts their classes
# on the class paths, links the resources with Debian's aapt (R classes and the resource APK that
# Robolectric reads), and writes BuildConfig and Robolectric's test_config.properties.
# Usage: android.sh <project dir> <build dir> <version code> <version name>
set -euo pipefail
base=$1 out=$2 code=$3 name=$4
gen=$out/generated-sources/aapt
rm -rf "$out/aar" "$gen"

for scope in main test; do
  dest=$out/classes
  [ "$scope" = test ] && dest=$out/test-classes
  mkdir -p "$dest"
  for f in "$out"/aars/"$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$out/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qqo "$j" -x 'META-INF/*' -d "$dest" 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
done

res=(-S "$base/src/main/res")
for r in "$base"/stubs/*/res "$out"/aar/main/*/res; do
  [ -d "$r" ] && res+=(-S "$r")
done
packages=se.norsazo.player
for m in "$out"/aar/main/*/AndroidManifest.xml; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1)
  [ -n "$p" ] && packages+=":$p"
done
mkdir -p "$gen/svt/se/barnkanalen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --version-code "$code" --version-name "$name" \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J "$gen" --extra-packages "$packages" -F "$out/resources.ap_"

cat > "$gen/svt/se/barnkanalen/BuildConfig.java" <<JAVA
package svt.se.barnkanalen;

public final class BuildConfig {
    public static final int VERSION_CODE = $code;
    public static final String VERSION_NAME = "$name";
}
JAVA

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=svt.se.barnkanalen
PROPS
