#!/bin/sh
# Unpacks the AARs that Maven copied (their classes go on the class paths, their resources to aapt)
# and runs aapt to make R.java and the resource package that Robolectric loads.
#   android-build.sh <project dir> <build dir> <framework-res.apk>
set -e
base="$1"; out="$2"; framework="$3"
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/aar"
resargs=""; packages=""
unpack() { # <aar> <class dir>
    name=$(basename "$1" .aar); dir="$out/aar/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; done
    return 0
}
for aar in "$out"/aars/*.aar; do
    [ -f "$aar" ] || continue
    unpack "$aar" "$out/classes"
    dir="$out/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resargs="$resargs -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$pkg"
    fi
done
for aar in "$out"/test-aars/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$out/test-classes"
done
assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $resargs \
    --extra-packages "$packages" -I "$framework" $assets -J "$out/generated-sources/r" -F "$out/resources.ap_"
