#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes (with
# META-INF, so Kotlin sees their top-level functions) and Debian's aapt makes R and
# target/resources.ap_ from src/main/res and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d target/classes || [ $? -eq 11 ]; fi
  if [ -d "$dir/res" ]; then
    # This aapt (Android 10) takes <item type="id"> and knows no android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' \
      -e '/name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g' {} +
    res+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
