#!/usr/bin/env bash
# Unpacks the AAR dependencies, compiles the app's and the libraries' resources with Debian's aapt into one
# resource apk, generates R for the app's and every library's package, and writes Robolectric's test config.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
work=$out/android
mkdir -p "$work/aar" "$out/classes" "$work/test-aar-classes" "$out/generated-sources/r" \
         "$out/generated-test-resources/com/android/tools" "$work/assets"

read -r compile_aars < "$work/aars-compile.txt" || true
read -r all_aars < "$work/aars-all.txt" || true

res_args=(-S "$base/src/main/res")
packages="com.evsanor.pressreader.android:com.evsanor.pressreader.android.hc:com.evsanor.pressreader.android.se"
rm -rf "$work/assets"; mkdir -p "$work/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$work/assets/"
# Each resource package's files, zipped where the app looks for its offline copies (assets/resources/).
mkdir -p "$work/assets/resources"
for pkg in "$base"/src/main/resource-packages/*/; do
  [ -d "$pkg" ] || continue
  python3 -c 'import os, sys, zipfile
src, dst = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(dst, "w", zipfile.ZIP_DEFLATED) as z:
    for root, dirs, files in sorted(os.walk(src)):
        for f in sorted(files):
            path = os.path.join(root, f)
            z.write(path, os.path.relpath(path, src))' "$pkg" "$work/assets/resources/$(basename "$pkg").zip"
done

IFS=: read -r -a all_list <<< "${all_aars:-}"
for aar in "${all_list[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  case ":${compile_aars:-}:" in
    *":$aar:"*) classes=$out/classes; app=1 ;;
    *) classes=$work/test-aar-classes; app=0 ;;
  esac
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  if [ ! -f "$classes/.aar-$name" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    touch "$classes/.aar-$name"
  fi
  [ "$app" = 1 ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$work/assets/"
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$work/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$packages" \
  -F "$work/resources.ap_"

cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=com.evsanor.sampleedition.android
PROPS
