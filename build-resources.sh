#!/bin/sh
# Run by Maven (pom.xml, generate-sources) after the AARs are copied into target/aar: unpacks
# them, puts each AAR's classes on the class path (target/classes), makes R for the app and for every
# library package with resources (Debian's aapt), the resource package that Robolectric reads,
# and Robolectric's test_config.properties naming it.
set -e
cd "$(dirname "$0")"
t="$PWD/target"
res="-S src/main/res"
pkgs=""
for a in "$t"/aar/*.aar; do
    d="${a%.aar}"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
    -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=es.pribetec.remotecontrol\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
