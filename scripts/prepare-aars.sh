#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes,
# their resources to target/libres (patched for aapt v1); then aapt writes R for the app and
# every library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aars $T/libres $T/generated-sources/r
mkdir -p $T/aars $T/libres $T/classes $T/generated-sources/r
pkgs=() resargs=()
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aars/$name
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" $T/libres/$name
    # aapt v1 rejects formats on android: attrs, @id forward refs and <id/> items; android:lStar
    # (API 31) is unknown to framework-res, so it becomes a library attr keeping its R field name.
    find $T/libres/$name -name '*.xml' -exec sed -i -E \
      's/<attr format="[^"]*" name="android:/<attr name="android:/g; s/"@id\//"@+id\//g; s/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; s/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g' {} +
    resargs+=(-S $T/libres/$name)
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
