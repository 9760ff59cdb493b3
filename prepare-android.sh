#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (pom.xml runs this at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes go to
# target/classes, so they are on the compile and test class path), compiles the app's and the
# AARs' resources with aapt v1 into target/app.ap_ with the libraries' R classes, makes the
# assets, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target; GEN=$T/generated-sources/r
rm -rf "$GEN" "$T/assets"; mkdir -p "$GEN" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither form: <id name=…/> and the API 31 attribute android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[^/]*/>#<attr name="lStar" format="float"/>#g' {} +
    grep -rlZ 'android:lStar' "$d/res" | { xargs -0r sed -i 's#android:lStar#lStar#g'; } || true
    res+=(-S "$d/res")
  fi
done
# gallery-dl's own package (Debian's) as the asset that Gallery unpacks
(cd /usr/lib/python3/dist-packages && /usr/bin/python3 -m zipfile -c "$T/assets/gallerydl.zip" gallery_dl/)
/usr/bin/python3 stubs/upscale_models.py "$T/assets/upscale"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$T/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -rf "$GEN/app/converter"   # the app's R.java is committed; res/values/public.xml keeps its ids
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=app.converter
PROPS
