#!/bin/bash
# Unpacks the AAR dependencies, puts their classes on the build path and links all resources with aapt.
set -e
target=$1
rm -rf "$target/aar"; mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res=(-S src/main/res); pkgs=()
for f in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes"
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "com.nordafen.base:com.nordafen.common:${pkgs[*]}")"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.nordafen.miwallpaper.flag > "$target/test-classes/com/android/tools/test_config.properties"
