#!/bin/bash
# Called by exec-maven-plugin in generate-sources:  build-res.sh <basedir> <project.build.directory>
#  1) explodes every target/aar/{main,test}/<group>/<artifact>/lib.aar (copied there by
#     dependency:copy) and extracts its classes.jar + libs/*.jar into target/classes (main)
#     or target/test-classes (test);
#  2) runs Debian's aapt (v1) once over the app res + all library res dirs: R.java for app.pim
#     and for every library package (same ids: --extra-packages), and the binary resource
#     package target/resources.ap_ that Robolectric loads;
#  3) writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$1
OUT=$2
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=app.pim

explode() {  # $1 = aar dir root, $2 = class output dir
  mkdir -p "$2"
  for d in "$1"/*/*; do
    [ -f "$d/.exploded" ] && continue
    (cd "$d" && unzip -qo lib.aar)
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    touch "$d/.exploded"
  done
}
explode "$OUT/aar/main" "$OUT/classes"
explode "$OUT/aar/test" "$OUT/test-classes"

# aapt v1 does not know aapt2's <id name="x"/> shorthand: rewrite it as <item type="id" name="x"/>
for f in "$OUT"/aar/*/*/*/res/values*/*.xml; do
  if grep -q '<id name=' "$f"; then sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$f"; fi
done
# Debian's framework-res.apk is API 29: drop references to android: attrs it lacks
# (androidx.core >= 1.7 declares <attr name="android:lStar"/> in styleable ColorStateListItem).
for f in "$OUT"/aar/*/*/*/res/values/values.xml; do
  if grep -q 'android:lStar' "$f"; then sed -i '/<attr name="android:lStar"\/>/d' "$f"; fi
done

# ... and glance-appwidget's values-v31 / values-night-v31 / drawable-v31 use API 31 framework
# attrs/colors (android:clipToOutline, @android:color/system_*): drop those API >= 30 value and
# drawable dirs (the default ones remain). layout-v31/-v33 only use old attrs and are kept, since
# hundreds of glance R.layout ids exist only there.
find "$OUT"/aar/*/*/*/res -maxdepth 1 -type d -regextype posix-extended \
  -regex '.*/(values|values-night|drawable|color)-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +

RES_ARGS=()
PKGS=()
for d in "$OUT"/aar/*/*/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v "^$APP_PKG\$" | paste -sd: -)

R_DIR=$OUT/generated-sources/r
rm -rf "$R_DIR"; mkdir -p "$R_DIR"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FW" --custom-package "$APP_PKG" \
  -J "$R_DIR" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"

CFG=$OUT/generated-test-resources/robolectric/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "build-res.sh: R.java for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages; $OUT/resources.ap_"
