#!/usr/bin/env bash
# Android part of the Maven build, run in generate-sources after copy-dependencies put the AARs in
# $1/aar/main (the app's) and $1/aar/test (all, the tests' too). It puts each AAR's classes on the
# class path (the app's into $1/classes, the tests' own into $1/test-libs), packages src/main/res
# with the AARs' res through Debian's aapt into $1/livetv.apk, writes the AARs' R classes into
# $1/generated-sources/r, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
T=$(realpath "$1")
P=$(realpath "$(dirname "$0")/..")
X=$T/aar/x
rm -rf "$X" "$T/generated-sources/r" "$T/livetv.apk"
mkdir -p "$X" "$T/classes" "$T/test-libs" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    d=$X/$name
    unzip -qo "$aar" -d "$d"
    if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-libs; fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$T/classes" ] || continue
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
        # aapt v1 takes only the long form of an id item.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$d/res")
    fi
done

# framework-res.apk is Android 10's; androidx.core uses android:lStar (API 31), so a second include
# defines it at its real id.
mkdir -p "$X/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/lstar/AndroidManifest.xml"
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' > "$X/lstar/res/values/attrs.xml"
aapt package -f -x -M "$X/lstar/AndroidManifest.xml" -S "$X/lstar/res" -F "$X/lstar.apk"

aapt package -f -m --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$X/lstar.apk" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/livetv.apk" 2>&1 \
    | grep -v -e 'entry count inconsistent' -e 'beyond type entryCount' || true
[ -f "$T/livetv.apk" ]
# The app keeps its own hand-written R.
rm "$T/generated-sources/r/xyz/syvoro/livetv/R.java"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=xyz.syvoro.livetv\n' \
    "$P/src/main/AndroidManifest.xml" "$T/livetv.apk" > "$T/test-classes/com/android/tools/test_config.properties"
