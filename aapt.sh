#!/usr/bin/env bash
# Build step run by pom.xml: puts the AARs' classes on the class path, links the resources of
# the AARs, Capacitor and the app with Debian's aapt2 (R.java, and the apk Robolectric reads).
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund
T=target A=target/aapt CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $A; mkdir -p $A $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
extra=com.getcapacitor.android res=()
for aar in $T/aar/*/*.aar; do
  d=$A/$(basename "$aar" .aar) out=$T/classes
  [[ $aar == */test/* ]] && out=$T/test-classes
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$d.zip" && res+=(-R "$d.zip")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && [ "$pkg" != androidx.coordinatorlayout ] && extra+=":$pkg"
done
# coordinatorlayout's R is the first commit's R.java: its ids are pinned to those values.
awk '/static final class/ { c = $5 }
  /public static int [A-Za-z_]+ = [0-9]+;/ && c != "styleable" {
    n = $4; if (c == "style") gsub("_", ".", n); printf "com.alvevel.app:%s/%s = 0x%08x\n", c, n, $6 }' \
  src/main/java/androidx/coordinatorlayout/R.java > $A/ids.txt
aapt2 compile --dir $CAP/res -o $A/capacitor.zip
aapt2 compile --dir src/main/res -o $A/app.zip
aapt2 link -o $A/app.apk --manifest src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay "${res[@]}" \
  -R $A/capacitor.zip -R $A/app.zip -A $CAP/assets --java $T/generated-sources/r \
  --extra-packages "$extra" --stable-ids $A/ids.txt
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$A/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$CAP/assets
android_custom_package=com.alvevel.app
END
