#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  aapt.sh <basedir> <build dir> <framework-res.apk>
# Needs <build dir>/aar/main.list and test.list (maven-dependency-plugin:build-classpath, in Maven's order).
#  1. unzips every AAR to <build dir>/aar/x/<name>/
#  2. puts the classes of main AARs into classes/, of test-only AARs into test-classes/
#  3. links src/main/res and every AAR's res/ with Debian's aapt v1 -> R.java and aapt/resources.ap_
#  4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

X=$TARGET/aar/x; GEN=$TARGET/generated-sources/aapt; OUT=$TARGET/aapt
CFG=$TARGET/generated-test-resources/aapt/com/android/tools
R_PACKAGE=de.lorrilix.androidapp
mkdir -p "$X" "$GEN" "$OUT" "$CFG" "$TARGET/classes" "$TARGET/test-classes"

read_list() { tr ':\n' '\n\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN < <(read_list "$TARGET/aar/main.list")
mapfile -t ALL  < <(read_list "$TARGET/aar/test.list")

unpack() { # $1 aar file, $2 classes destination -> echoes the unpack dir
  local aar=$1 dest=$2 name d
  name=$(basename "$aar" .aar); d=$X/$name
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$dest"
    done
    touch "$d/.done"
  fi
  echo "$d"
}

RES_ARGS=(); PKGS=()
add_res() { # $1 unpacked aar dir
  local d=$1 pkg
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a hand-kept R.java in src/main/java wins: don't generate a second one
  if [ -n "$pkg" ] && [ ! -f "$BASE/src/main/java/${pkg//.//}/R.java" ]; then PKGS+=("$pkg"); fi
}

for aar in "${MAIN[@]}"; do add_res "$(unpack "$aar" "$TARGET/classes")"; done
for aar in "${ALL[@]}"; do
  if ! printf '%s\n' "${MAIN[@]}" | grep -qxF "$aar"; then
    unpack "$aar" "$TARGET/test-classes" >/dev/null
  fi
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS_DIR=$BASE/src/main/assets
[ -d "$ASSETS_DIR" ] || { ASSETS_DIR=$OUT/assets; mkdir -p "$ASSETS_DIR"; }
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$ASSETS_DIR" \
  --custom-package "$R_PACKAGE" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" -F "$OUT/resources.ap_"

cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$R_PACKAGE
P
