#!/bin/bash
# Android build steps Maven can't do by itself (run by maven-antrun-plugin at generate-sources).
# Needs Debian's apt packages aapt and android-framework-res, and a JDK's `jar`.
#  1. unpack target/aar-files/*.aar (copied there by dependency:copy-dependencies) into target/aar/<name>/
#  2. their classes.jar (+ libs/*.jar) into target/classes; target/aar-test-files/*.aar into target/test-classes
#  3. aapt: R.java for the app and each AAR package that has resources -> target/generated-sources/r
#           resource APK (resources + src/main/assets) -> target/android/resources.ap_, manifest copy beside it
set -euo pipefail
BASE=${1:-$(cd "$(dirname "$0")" && pwd)}
JAR=${JAR:-${JAVA_HOME:+$JAVA_HOME/bin/}jar}
TARGET=$BASE/target
AAR_DIR=$TARGET/aar
OUT=$TARGET/android
GEN=$TARGET/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.belsalin.hbydt

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# -- 1 + 2: unpack AARs ------------------------------------------------------
rm -rf "$AAR_DIR" "$TARGET/aar-test" "$GEN" "$OUT"
mkdir -p "$AAR_DIR" "$GEN" "$OUT" "$TARGET/classes" "$TARGET/test-classes"
unjar() { # unjar ARCHIVE DESTDIR
  mkdir -p "$2" && (cd "$2" && "$JAR" xf "$1")
}
for aar in "$TARGET"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  unjar "$aar" "$AAR_DIR/$name"
  for j in "$AAR_DIR/$name"/classes.jar "$AAR_DIR/$name"/libs/*.jar; do
    [ -f "$j" ] && unjar "$j" "$TARGET/classes"
  done
done
for aar in "$TARGET"/aar-test-files/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  unjar "$aar" "$TARGET/aar-test/$name"
  unjar "$TARGET/aar-test/$name/classes.jar" "$TARGET/test-classes"
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# -- 3: aapt -------------------------------------------------------------------
# Resource dirs: the app first (left-most -S wins), then libraries, dependants before
# their dependencies (design over appcompat over support-compat).
ORDER="design recyclerview-v7 appcompat-v7 cardview-v7 transition coordinatorlayout support-media-compat support-compat"
ORDER=$(for n in $ORDER; do printf "com.android.support.%s " "$n"; done)
RES_ARGS=(-S "$BASE/src/main/res")
seen=" "
for name in $ORDER $(ls "$AAR_DIR"); do
  d=$AAR_DIR/$name
  case "$seen" in *" $name "*) continue ;; esac
  seen="$seen$name "
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done

# R classes for the library packages: an AAR's classes.jar has no R classes. Only AARs with
# resources reference their own R (checked in the bytecode of support 28.0.0), so only their
# manifest packages go to --extra-packages (all 31 packages work too: 29 MB of R.java).
PKGS=$(for d in "$AAR_DIR"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1
  fi
done | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)

ASSET_ARGS=()
if [ -d "$BASE/src/main/assets" ]; then ASSET_ARGS=(-A "$BASE/src/main/assets"); fi

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -J "$GEN" \
  --extra-packages "$PKGS" \
  -F "$OUT/resources.ap_"

cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
