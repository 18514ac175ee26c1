#!/usr/bin/env bash
# Android resource/AAR step of a Maven build (no Gradle, no Android SDK).
# Run by maven-antrun-plugin in phase generate-sources, after maven-dependency-plugin
# copied the AAR dependencies to <build>/aar-files/main (compile+runtime scope) and
# <build>/aar-files/all (test scope too).
#   1. unpacks every AAR to <build>/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#      <build>/classes (test-only AARs, e.g. androidx.test:monitor: <build>/test-classes),
#      so kotlinc, javac and surefire see them;
#   2. merges the app manifest with the AARs' manifests (Google's manifest-merger,
#      classpath in MANIFEST_MERGER_CP) into <build>/android/AndroidManifest.xml;
#   3. runs aapt (v1, Debian's package aapt) once over the app's res/ and every AAR's
#      res/: R.java for the app package and for every AAR package (--extra-packages),
#      and the resource APK <build>/android/resources.ap_ that Robolectric loads;
#   4. writes BuildConfig.java (unless the sources have one) and
#      <build>/generated-test-resources/robolectric/com/android/tools/test_config.properties.
# Usage: android-res.sh <project basedir> <project build dir> <app package>
# Env:   ANDROID_FRAMEWORK_RES  aapt -I (default /usr/share/android-framework-res/framework-res.apk)
#        MANIFEST_MERGER_CP     classpath of com.android.tools.build:manifest-merger (else: no merge)
#        JAVA_CMD               java to run the merger with (default: java)
#        AAPT                   aapt binary (default: aapt)
#        MIN_SDK, TARGET_SDK, VERSION_CODE, VERSION_NAME: put into the app manifest when it has none
set -euo pipefail
BASE=$(cd "${1:?basedir}" && pwd)
OUT=${2:?build dir}
APP_PKG=${3:?app package}
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
JAVA_CMD=${JAVA_CMD:-java}

command -v "$AAPT" >/dev/null 2>&1 || { echo "android-res.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

AAR_DIR=$OUT/aar
CLASSES=$OUT/classes
TEST_CLASSES=$OUT/test-classes
GEN=$OUT/generated-sources/r     # R.java of the app and of each AAR package, BuildConfig.java
ANDROID=$OUT/android
TESTRES=$OUT/generated-test-resources/robolectric
rm -rf "$AAR_DIR" "$GEN" "$ANDROID" "$TESTRES"
mkdir -p "$AAR_DIR" "$CLASSES" "$TEST_CLASSES" "$GEN" "$ANDROID" "$TESTRES/com/android/tools"
shopt -s nullglob

# 1. unpack; main AARs sorted by name, test-only ones after them
main_aars=()
for a in "$OUT"/aar-files/main/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "$AAR_DIR/$n"
  main_aars+=("$AAR_DIR/$n")
  for j in "$AAR_DIR/$n/classes.jar" "$AAR_DIR/$n"/libs/*.jar; do
    unzip -qo "$j" -d "$CLASSES"    # keeps META-INF/*.kotlin_module: kotlinc needs them
  done
done
for a in "$OUT"/aar-files/all/*.aar; do
  n=$(basename "$a" .aar)
  [ -f "$OUT/aar-files/main/$n.aar" ] && continue
  mkdir -p "$AAR_DIR/test-only"
  unzip -qo "$a" -d "$AAR_DIR/test-only/$n"
  for j in "$AAR_DIR/test-only/$n/classes.jar" "$AAR_DIR/test-only/$n"/libs/*.jar; do
    unzip -qo "$j" -d "$TEST_CLASSES"
  done
done
rm -f "$CLASSES"/META-INF/MANIFEST.MF "$CLASSES"/META-INF/*.SF "$CLASSES"/META-INF/*.RSA "$CLASSES"/META-INF/*.DSA \
      "$TEST_CLASSES"/META-INF/MANIFEST.MF

# aapt v1 cannot read two aapt2-era spellings found in AAR values: <id name="x"/> and a
# format= on a redeclared framework attr (<attr format="dimension" name="android:translationX"/>).
find "$AAR_DIR" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'

res_args=()
pkgs=()
lib_manifests=()
for d in "${main_aars[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  [ -f "$d/AndroidManifest.xml" ] && lib_manifests+=("$d/AndroidManifest.xml")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$d/R.txt" ]; then
    pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# 2. merged manifest (the app manifest gets package= if it has none: aapt v1 needs it)
MAIN_MANIFEST=$ANDROID/main/AndroidManifest.xml
mkdir -p "$ANDROID/main"
cp "$BASE/src/main/AndroidManifest.xml" "$MAIN_MANIFEST"
grep -q '[[:space:]]package="' "$MAIN_MANIFEST" || sed -i "0,/<manifest /s//<manifest package=\"$APP_PKG\" /" "$MAIN_MANIFEST"
# ... and, like Gradle's defaultConfig, versionCode/versionName and <uses-sdk> when it has none
grep -q 'android:versionCode=' "$MAIN_MANIFEST" || sed -i "0,/<manifest /s//<manifest android:versionCode=\"${VERSION_CODE:-1}\" /" "$MAIN_MANIFEST"
grep -q 'android:versionName=' "$MAIN_MANIFEST" || sed -i "0,/<manifest /s//<manifest android:versionName=\"${VERSION_NAME:-1.0}\" /" "$MAIN_MANIFEST"
grep -q '<uses-sdk' "$MAIN_MANIFEST" || sed -i "0,/<application/s//<uses-sdk android:minSdkVersion=\"${MIN_SDK:-21}\" android:targetSdkVersion=\"${TARGET_SDK:-29}\" \/>\n    <application/" "$MAIN_MANIFEST"
if [ -n "${MANIFEST_MERGER_CP:-}" ]; then
  libs=$(printf '%s\n' "${lib_manifests[@]}" | paste -sd: -)
  "$JAVA_CMD" -cp "$MANIFEST_MERGER_CP" com.android.manifmerger.Merger \
    --main "$MAIN_MANIFEST" \
    ${libs:+--libs "$libs"} \
    --placeholder "applicationId=$APP_PKG" \
    --remove-tools-declarations \
    --log WARNING \
    --out "$ANDROID/AndroidManifest.xml"
  [ -s "$ANDROID/AndroidManifest.xml" ] || { echo "android-res.sh: manifest merger wrote nothing" >&2; exit 1; }
else
  cp "$MAIN_MANIFEST" "$ANDROID/AndroidManifest.xml"
fi

# 3. aapt: the app's res/ first (it wins), then each AAR's res/ as an overlay
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ANDROID/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$ANDROID/resources.ap_"

app_dir=${APP_PKG//./\/}

# BuildConfig, as the Android Gradle plugin would write it (unless the sources have one);
# the build type is "release", as the app's own user-agent code assumes
if [ ! -e "$BASE/src/main/java/$app_dir/BuildConfig.java" ] && [ ! -e "$BASE/src/main/java/$app_dir/BuildConfig.kt" ]; then
  vcode=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$MAIN_MANIFEST" | head -n 1)
  vname=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$MAIN_MANIFEST" | head -n 1)
  cat > "$GEN/$app_dir/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("${BUILD_DEBUG:-false}");
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String BUILD_TYPE = "${BUILD_TYPE:-release}";
  public static final int VERSION_CODE = ${vcode:-1};
  public static final String VERSION_NAME = "${vname:-1.0}";
}
JAVA
fi

# 4. Robolectric reads /com/android/tools/test_config.properties from the test class path
cat > "$TESTRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ANDROID/AndroidManifest.xml
android_resource_apk=$ANDROID/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: ${#main_aars[@]} AARs; R for $APP_PKG and $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) AAR packages; $ANDROID/resources.ap_"
