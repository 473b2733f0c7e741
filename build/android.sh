#!/usr/bin/env bash
# Run by the Maven build (maven-antrun-plugin, generate-sources) as: android.sh BASEDIR BUILD_DIR FRAMEWORK_RES
# It puts the AndroidX AARs' classes on the class paths and builds the resources with Debian's aapt:
#   BUILD_DIR/aar/main/*.aar -> classes into BUILD_DIR/classes, res into the resource APK
#   BUILD_DIR/aar/test/*.aar (those not in main) -> classes into BUILD_DIR/test-classes
#   src/main/res + the AARs' res -> BUILD_DIR/resources.ap_ and an R class per library package
#   BUILD_DIR/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1 t=$2 framework=$3
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-x" "$t/aar-res"

unpack() { # aar, class folder
  local x=$t/aar-x/$(basename "$1" .aar)
  rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$1" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
  done
  return 0
}

if [ ! -f "$t/aar-x/.done" ]; then
  for a in "$t"/aar/main/*.aar; do unpack "$a" "$t/classes"; done
  for a in "$t"/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
  done
  touch "$t/aar-x/.done"
fi

# Library res that aapt 1 with the API 29 framework refuses, mended on a copy.
ress=() pkgs=()
for a in "$t"/aar/main/*.aar; do
  n=$(basename "$a" .aar) x=$t/aar-x/$n
  [ -d "$x/res" ] || continue
  r=$t/aar-res/$n
  rm -rf "$r"; cp -r "$x/res" "$r"
  find "$r" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/android:clipToOutline/d' \
    -e '/<color [^>]*>@android:color\/system_/d' {} +
  find "$r" -name '*.xml' -exec sed -i -E \
    -e 's#@android:dimen/system_app_widget_background_radius#16dp#g' \
    -e '/<(attr|item) name="android:lStar"/d' -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
  # Glance numbers its views glance_view_id_000 + n, so its 500 ids are pinned as one block
  # after the ids public.xml pins (up to 0x7f07009b); aapt would otherwise place them around those.
  if grep -qs glance_view_id_499 "$r/values/values.xml"; then
    { echo '<resources>'; for i in $(seq 0 499); do
      printf '<public type="id" name="glance_view_id_%03d" id="0x%x"/>\n' "$i" $((0x7f07009c + i)); done
      echo '</resources>'; } > "$r/values/public.xml"
  fi
  ress+=(-S "$r")
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f --auto-add-overlay --no-version-vectors -m \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${ress[@]}" \
  -F "$t/resources.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# These two R classes are given in src/main/java.
rm -f "$gen/space/bradevex/companion/R.java" "$gen/androidx/core/remoteviews/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=space.bradevex.companion
P
