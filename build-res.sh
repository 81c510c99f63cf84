#!/bin/bash
# Run by Maven before compiling: puts each AAR's classes on the class path and links
# all resources into target/resources.apk (writing the libraries' R classes) and
# target/merged-assets, for Robolectric.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar/x $t/generated-sources/r $t/merged-assets
mkdir -p $t/aar/x $t/generated-sources/r $t/merged-assets
res=(-S src/main/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  out=$t/classes
  case $aar in */androidx.test.*) out=$t/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out
  if [ -d "$d/res" ]; then
    # aapt 1 can't read <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
res+=(-S $cap/res)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/resources.apk
cp -r $cap/assets/. src/main/assets/. $t/merged-assets/
