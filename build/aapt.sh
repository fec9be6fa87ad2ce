#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into the class folders) and links the app's and
# the AARs' resources with Debian's aapt: R.java for every package and the resource APK.
set -euo pipefail
out=$1
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=() pkgs=()
for aar in "$out"/aars/main/*.aar "$out"/aars/test/*.aar; do
  name=$(basename "$aar" .aar) dest=classes
  case "$aar" in */test/*) [ -f "$out/aars/main/$name.aar" ] && continue; dest=test-classes;; esac
  dir="$out/aars/unpacked/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/$dest"
  done
  [ "$dest" = classes ] || continue
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # aapt v1 reads no <id name="x"/> from aapt2's values, and API 29's framework has no android:lStar
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>##g' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/r" -F "$out/app.ap_"
