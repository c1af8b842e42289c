#!/usr/bin/env bash
# Run by mvn: unpacks the AARs that Maven copied, puts their classes on the class path
# and links every resource with Debian's aapt2 for the app and for Robolectric.
set -eu
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/generated-sources/r
mkdir -p $t/generated-sources/r $t/classes/com/android/tools
pkgs=com.getcapacitor.android res=
for a in $t/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  # framework-res is API 29: core's android:lStar (API 31) becomes a local attr of the same R name.
  sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $d/res/values/values.xml 2>/dev/null || true
  [ ! -d $d/res ] || { aapt2 compile --dir $d/res -o $d.zip; res="$res -R $d.zip"; }
done
aapt2 compile --dir $cap/res -o $t/aar/capacitor.zip
aapt2 compile --dir src/main/res -o $t/aar/app.zip
aapt2 link -o $t/res.apk -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay $res -R $t/aar/capacitor.zip -R $t/aar/app.zip -A $cap/assets --java $t/generated-sources/r --extra-packages $pkgs
rm $t/generated-sources/r/com/brabevan/musteri/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brabevan.musteri\n' \
  $PWD/src/main/AndroidManifest.xml $t/res.apk >$t/classes/com/android/tools/test_config.properties
