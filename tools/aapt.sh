#!/usr/bin/env bash
# Called by Maven (pom.xml, process-resources) in target/: unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class path, builds the resource APK with Debian's
# aapt and compiles the libraries' R classes. The app's own R.java is the committed one.
set -euo pipefail
shopt -s nullglob
base=$1
mkdir -p classes r test-classes/com/android/tools
cd aar
for a in *.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
# aapt v1 takes no <id name="x"/> in values files.
sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|' */res/values/values.xml
for j in */classes.jar */libs/*.jar; do unzip -qo "$j" -d ../classes -x 'META-INF/*'; done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" \
  $(ls -d */res | sed 's/^/-S /') --extra-packages "$pkgs" -J ../r -F ../resources.ap_
rm ../r/app/suk/machine/R.java
javac -nowarn -d ../classes $(find ../r -name R.java)
cd ..
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.suk.machine\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
