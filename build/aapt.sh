#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, makes R for the app and every library package
# with Debian's aapt, and puts the libraries' classes on the class path (target/classes).
set -uo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=(); declare -A seen
for aar in $T/aars/material-*.aar $T/aars/appcompat-[0-9]*.aar $T/aars/*.aar; do
  d=${aar%.aar}
  [ -n "${seen[$d]:-}" ] && continue || seen[$d]=1
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$aar")")
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && (cd $T/classes && jar xf "../../$jar"); done
    # aapt1 rejects these forms that newer AARs use
    [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} + && find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_ || exit 1
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
