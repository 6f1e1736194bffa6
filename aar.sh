#!/bin/sh
# Unpacks the AAR dependencies that Maven copied into target/aar-main and target/aar-test,
# puts their classes on the class path and runs aapt over the app's and their resources.
set -e
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes test-classes generated-sources/r
res="" pkgs=""
for a in aar-main/*.aar aar-test/*.aar; do
  [ -f "$a" ] || continue
  n=aar/$(basename "$a" .aar); out=classes
  case $a in aar-test/*) out=test-classes;; esac
  unzip -q -o "$a" -d "$n"
  [ -f "$n/classes.jar" ] && unzip -q -o "$n/classes.jar" -d "$out"
  [ $out = classes ] || continue
  if [ -d "$n/res" ]; then
    # aapt knows <item type="id"> but not the short <id> tag that newer libraries write, and its
    # framework (API 29) has no android:lStar
    find "$n/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's|<id name=\("[^"]*"\)\( */\)>|<item type="id" name=\1\2>|g' -e '/<attr name="android:lStar" *\/>/d' {} +
    res="$res -S $n/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay ${pkgs:+--extra-packages $pkgs} -J generated-sources/r \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
