#!/usr/bin/env bash
# Called by the build (generate-sources): unpacks the AARs, links the resources with Debian's aapt
# into R classes and target/resources.ap_, and writes Robolectric's binary-resource settings.
# Arguments: framework-res.apk, the android-all jar.
set -e
t=target
rm -rf $t/aarx $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for f in $t/aar/*/*.aar $t/test-aar/*/*.aar; do
  [ -f "$f" ] || continue
  case $f in $t/test-aar/*) [ -d $t/aar/$(basename $(dirname $f)) ] && continue;; esac
  d=$t/aarx/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  case $f in $t/test-aar/*) out=$t/test-classes;; *) out=$t/classes;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out -x 'META-INF/*'
  # aapt v1 does not know <id name="x"/>
  [ -d $d/res/values ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' $d/res/values/*.xml
done
res=''; pkgs=com.example.hongqingting.lmx
for d in $t/aarx/*; do
  [ -d $t/aar/$(basename $d)-aar ] || continue
  [ -d $d/res ] && res="$res -S $d/res"
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res $res \
  -A src/main/assets -J $t/generated-sources/r --custom-package com.example.hongqingting \
  --extra-packages $pkgs -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.hongqingting
EOT
echo "org.robolectric\\:android-all\\:15-robolectric-14663667-2=$2" > $t/test-classes/robolectric-deps.properties
