#!/bin/sh
# Unpacks the support library AARs that Maven copied to target/aars: their classes go onto the
# class path (target/classes; the test libraries' into target/test-classes) and aapt builds R for
# the app and for every library package from src/main/res and the AARs' resources.
set -e
cd "$(dirname "$0")/.."
out=target/aars-unpacked
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res_args=""
packages=""
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    classes=target/classes
    case "$name" in androidx.test.*) classes=target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args="$res_args -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res_args \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$packages" \
    -F target/resources.ap_
