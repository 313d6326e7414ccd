#!/usr/bin/env bash
# Android resource + AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
#   0. maven-dependency-plugin copied the AARs to target/aar/{main,test}/*.aar; unzip them.
#   1. aapt (Debian's aapt 10) packages the app's res/ merged with every AAR's res/ into
#      $ANDROID_OUT/resources.ap_  (the "resource apk" Robolectric loads in binary mode),
#      and writes R.java for the app package plus every library package (--extra-packages).
#   2. The app's committed R.java (fixed ids, pinned by res/values/public.xml) is checked
#      against what aapt assigned, then aapt's copy of the app R.java is deleted.
#   3. Each AAR's classes.jar (and libs/*.jar) is extracted into target/classes (main AARs)
#      or target/test-classes (test AARs): Maven never puts an AAR on a class path.
# Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
export LC_ALL=C

: "${BASEDIR:?}" "${AAR_DIR:?}" "${ANDROID_OUT:?}" "${AAPT_GEN:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(manifest_package "$MANIFEST")

# --- 0. unzip the AARs copied by maven-dependency-plugin (target/aar/{main,test}/*.aar;
#        the pom empties target/aar first, so only the current versions are there) ---------
for aar in "$AAR_DIR"/main/*.aar "$AAR_DIR"/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # aapt 10 (aapt1) does not know the aapt2-only shorthand <id name="x"/> used in AAR res/,
  # nor a format given again on a framework attribute (constraintlayout's android:translationX)
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
  fi
done

# --- 1. aapt -------------------------------------------------------------------------
# -S order = precedence: the app first, then the libraries (later dirs are overlays;
# --auto-add-overlay lets them add resources the app does not have).
RES_ARGS=(-S "$BASEDIR/src/main/res")
EXTRA_PKGS=()
for aar in "$AAR_DIR"/main/*/ "$AAR_DIR"/test/*/; do
  aar=${aar%/}
  [ -f "$aar/AndroidManifest.xml" ] || continue
  if [ -d "$aar/res" ]; then RES_ARGS+=(-S "$aar/res"); fi
  # an R class is only needed for libraries that have resource symbols
  if [ -s "$aar/R.txt" ]; then EXTRA_PKGS+=("$(manifest_package "$aar/AndroidManifest.xml")"); fi
done
# packages of the project's own code whose R class aapt writes from the app's resources
EXTRA_PKGS+=(${APP_EXTRA_PACKAGES:-})
EXTRA=$(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")

rm -rf "$AAPT_GEN" && mkdir -p "$AAPT_GEN" "$ANDROID_OUT"

# The resource apk is for tests only, so its manifest is the app manifest plus the <application>
# children (activities) of the *test* AARs' manifests, as AGP's unit-test manifest merge does:
# ui-test-manifest's androidx.activity.ComponentActivity (for createComposeRule()) and
# androidx.test.core's InstrumentationActivityInvoker activities. Robolectric parses the packaged
# (binary) manifest of the apk to register activities.
TEST_MANIFEST=$ANDROID_OUT/AndroidManifest.xml
{
  for m in "$AAR_DIR"/test/*/AndroidManifest.xml; do
    awk '/<application[^>]*\/>/ {next} /<application/ {inapp=1; next} /<\/application>/ {inapp=0} inapp' "$m"
  done
} > "$ANDROID_OUT/test-components.xml"
awk -v f="$ANDROID_OUT/test-components.xml" '
  /<\/application>/ { while ((getline line < f) > 0) print line }
  { print }' "$MANIFEST" > "$TEST_MANIFEST"

# framework-res.apk is API 29; AndroidX resources reference newer framework attrs
# (android:lStar, API 31). tools/framework-ext defines them, with the real SDK ids,
# in a second package "android" (aapt -x => package id 0x01), used as an extra -I.
FRAMEWORK_EXT=$ANDROID_OUT/framework-ext.apk
"$AAPT" package -f -x -M "$BASEDIR/tools/framework-ext/AndroidManifest.xml" \
  -S "$BASEDIR/tools/framework-ext/res" -F "$FRAMEWORK_EXT"

# (aapt warns "entry count inconsistent"/"beyond type entryCount" for the -x package: harmless)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$TEST_MANIFEST" \
  -I "$FRAMEWORK_RES" -I "$FRAMEWORK_EXT" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$AAPT_GEN" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$ANDROID_OUT/resources.ap_" \
  2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' >&2)

# --- 2. the committed app R.java must agree with the packaged table --------------------
# prints "class.field value" for every int field of an R.java
r_ids() {
  awk '
    match($0, /class[ \t]+[A-Za-z_][A-Za-z0-9_]*/) { split(substr($0, RSTART, RLENGTH), a, /[ \t]+/); cls = a[2] }
    match($0, /int[ \t]+[A-Za-z_][A-Za-z0-9_]*[ \t]*=[ \t]*0x[0-9a-fA-F]+/) {
      s = substr($0, RSTART, RLENGTH); sub(/^int[ \t]+/, "", s); split(s, kv, /[ \t]*=[ \t]*/)
      print cls "." kv[1], tolower(kv[2]) }' "$1" | sort
}
APP_R_GEN=$AAPT_GEN/${APP_PKG//.//}/R.java
APP_R_SRC=$BASEDIR/src/main/java/${APP_PKG//.//}/R.java
if [ -f "$APP_R_SRC" ]; then
  MISMATCH=$(join -a1 <(r_ids "$APP_R_SRC") <(r_ids "$APP_R_GEN") | awk 'NF != 3 || $2 != $3')
  if [ -n "$MISMATCH" ]; then
    echo "ERROR: committed R.java disagrees with aapt (name committed aapt):" >&2
    echo "$MISMATCH" >&2
    echo "Fix res/values/public.xml (or R.java). aapt's version: $APP_R_GEN" >&2
    exit 1
  fi
  mkdir -p "$ANDROID_OUT/app-R" && mv "$APP_R_GEN" "$ANDROID_OUT/app-R/R.java"
  echo "android-build: $(r_ids "$APP_R_SRC" | wc -l) ids of the committed R.java match the resource table"
fi

# --- 3. AAR classes onto the class paths ------------------------------------------------
extract_classes() { # <dir holding unzipped AARs> <destination class dir> <name>
  local n=0 list=$ANDROID_OUT/extracted-$3.txt
  mkdir -p "$2"
  # forget what the previous run extracted (a changed AAR version must not leave stale classes)
  if [ -f "$list" ]; then (cd "$2" && xargs -r -d '\n' rm -f -- < "$list"); fi
  : > "$list"
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$2"
    unzip -Z1 "$jar" | grep -v '/$' >> "$list" || true
    n=$((n + 1))
  done
  echo "android-build: extracted $n AAR jars ($(wc -l < "$list") files) into $2"
}
extract_classes "$AAR_DIR/main" "$CLASSES_DIR" main
extract_classes "$AAR_DIR/test" "$TEST_CLASSES_DIR" test
echo "android-build: resource apk $ANDROID_OUT/resources.ap_ ($(unzip -l "$ANDROID_OUT/resources.ap_" | tail -n1 | awk '{print $2}') entries), R packages: ${EXTRA//:/ }"
