#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs, then links the resource apk and the library R classes
# with Debian's aapt. $1 is Capacitor's src/main.
set -e
cap=$1 t=target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/assets $t/lstar $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/assets $t/lstar/res/values
res=(-S src/main/res -S "$cap/res") pkgs=com.getcapacitor.android
for aar in $(find $t/aar -name '*.aar' | sort); do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    case $aar in $t/aar/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    [ "$out" = $t/classes ] || continue
    [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name=|<item type="id" name=|' "$d/res/values/values.xml"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# android:lStar (API 31) is unknown to API 29's framework: a tiny "android" package defines it.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I $fw -F $t/lstar/lstar.apk
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $fw -I $t/lstar/lstar.apk \
    -A $t/assets -F $t/resources.apk -J $t/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$pkgs" 2>$t/aapt.log || { cat $t/aapt.log; exit 1; }
