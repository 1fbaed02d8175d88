#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks every AAR that Maven copied to target/aar, puts
# its classes into target/classes, and compiles the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.ap_, with an R class for each library.
set -euo pipefail
cd "$(dirname "$0")"
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets"
libraryRes=()
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) does not know aapt2's <id name="x"/>.
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
        libraryRes+=(-S "$dir/res")
        packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
cp -r "$capacitor/assets/." "$target/assets/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${libraryRes[@]}" \
    -A "$target/assets" -I "$target/aapt-platform.jar" -F "$target/resources.ap_" -m -J "$target/generated-sources/r" \
    --extra-packages "$packages"
# The app's own R.java is in src/main/java.
rm -f "$target/generated-sources/r/com/sylevo/app/R.java"
