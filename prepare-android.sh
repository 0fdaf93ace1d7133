#!/usr/bin/env bash
# Brings in Capacitor and the AARs, puts their classes in target/classes, links all resources.
set -e
cd "$(dirname "$0")"
npm ci --silent
# Listed flat: the AARs' own poms don't resolve transitively under Maven.
for c in androidx.appcompat:appcompat{,-resources}:1.7.0 androidx.core:core:1.15.0 androidx.activity:activity:1.9.2 \
    androidx.fragment:fragment:1.8.4 androidx.coordinatorlayout:coordinatorlayout:1.2.0 androidx.webkit:webkit:1.12.1 \
    androidx.drawerlayout:drawerlayout:1.0.0 androidx.lifecycle:lifecycle-{runtime,viewmodel,viewmodel-savedstate}:2.6.2 \
    androidx.savedstate:savedstate:1.2.1 androidx.vectordrawable:vectordrawable:1.1.0 \
    androidx.arch.core:core-runtime:2.2.0 org.apache.cordova:framework:10.1.1 androidx.test:monitor:1.8.0; do
    a=${c#*:}
    [ -f target/aar/${a/:/-}.aar ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact=$c:aar -DoutputDirectory=target/aar
done
# Pins aapt's ids to the checked-in R.java with a public.xml made from it.
mkdir -p target/pin/values
awk -F'[ =;]+' 'BEGIN {print "<resources>"} / class / {t = $6} / int / {n = $5; if (t == "style") gsub("_", ".", n)
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, n, $6} END {print "</resources>"}' \
    src/main/java/com/talnedex/simbion/trainingtools/R.java > target/pin/values/public.xml
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S target/pin -S $cap/res)
pkgs=
for aar in target/aar/*.aar; do
    d=${aar%.aar}
    unzip -qo $aar -d $d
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
