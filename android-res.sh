#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar onto the class path, then links every res/
# and assets/ folder into target/app.apk and writes R for Capacitor and each AAR's package.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=
for aar in target/aar/*.aar; do
    d=${aar%.aar}
    rm -rf $d && unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d target/classes
    [ -d $d/res ] || continue
    # aapt 10 knows neither <id name=…/> nor the framework attribute android:lStar.
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; s/name="android:lStar"/format="float" name="android_lStar"/' {} +
    res+=(-S $d/res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p target/assets target/r
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/r \
    --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
