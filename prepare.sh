#!/usr/bin/env bash
# Run by Maven before compiling: fetches Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aar (classes onto target/classes, res/ and manifests
# for aapt), and packages all resources with aapt into the resource apk Robolectric loads.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --ignore-scripts
res=(-S src/main/res -S "$cap/res")
pkgs=()
for aar in target/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
# aapt v1 does not know aapt2's <id/> tag, nor android:lStar (API 31, newer than framework-res).
sed -i 's/<id name=/<item type="id" name=/' target/aar/*/res/values/values.xml
sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' target/aar/*/res/values/values.xml
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F target/resources.apk
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=com.welvalia.writer
PROPS
