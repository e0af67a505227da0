#!/usr/bin/env bash
# Android part of the build, run by Maven (generate-sources) with the build folder as $1:
# the source tree of both parts less the files kept out, R by aapt, AIDL by aidl, the native library by g++,
# and the Robolectric test config that points at the linked resources.
set -euo pipefail
B=$1
cd "$(dirname "$0")/.."
LIB=002_cylerex/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Files of other versions kept out of the build (README: "Kept out of the build").
OUT=(
  001_cylerex/src/main/java/com/cylerex/TranslationController.kt
  001_cylerex/src/main/java/com/cylerex/base/BaseApp.kt
  001_cylerex/src/main/java/com/cylerex/base/trace/SDKEventTrace.kt
  001_cylerex/src/main/java/com/cylerex/camera/translate/photo/CameraFragment.kt
  001_cylerex/src/main/java/com/cylerex/camera/translate/ocr/ImageTranslate.kt
  001_cylerex/src/main/java/com/cylerex/camera/translate/trans/HiTranslator.kt
  001_cylerex/src/main/java/com/cylerex/camera/translate/utils/Utils.kt
  002_cylerex/src/main/java/com/cylerex/camera/translate/trans/Translator.kt
  002_cylerex/src/main/java/com/cylerex/camera/translate/trans/MyTranslator.kt
  002_cylerex/src/main/java/com/cylerex/camera/translate/trans/TranslatorFactory.kt
)
rm -rf "$B/src-main"
for part in 001_cylerex 002_cylerex; do
  (cd $part/src/main/java && find . -name '*.kt' -o -name '*.java') | while read -r f; do
    src=$part/src/main/java/${f#./}
    [[ " ${OUT[*]} " == *" $src "* ]] && continue
    mkdir -p "$(dirname "$B/src-main/$part/$f")"
    ln -s "$PWD/$src" "$B/src-main/$part/$f"
  done
done

# Library resources: aapt v1 wants <item type="id"/> where some libraries write <id/>.
RES=(-S $LIB/res); PKGS=()
for aar in "$B"/android-libraries/aar/*/; do
  name=$(basename "$aar")
  [ -d "$aar/res" ] || continue
  if [ ! -d "$B/libres/$name" ]; then
    mkdir -p "$B/libres/$name" && cp -r "$aar/res" "$B/libres/$name/"
    find "$B/libres/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  RES+=(-S "$B/libres/$name/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
if [ -f $LIB/AndroidManifest.xml ]; then
  sed 's/\${applicationId}/com.photo.translation/g' $LIB/AndroidManifest.xml > "$B/AndroidManifest.xml"
  mkdir -p "$B/generated-sources/r"
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$B/AndroidManifest.xml" "${RES[@]}" -I $FRAMEWORK \
    -J "$B/generated-sources/r" -F "$B/resources.ap_" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
fi

# AIDL interfaces (parcelable declarations generate nothing).
mkdir -p "$B/generated-sources/aidl"
if [ -d $LIB/aidl ]; then
  grep -rl --include='*.aidl' interface $LIB/aidl | while read -r f; do
    aidl -I$LIB/aidl -o"$B/generated-sources/aidl" "$f"
  done
fi

# Native library imgprocessor with Debian's OpenCV, and opencv_java4 loadable under that name.
mkdir -p "$B/native"
if compgen -G "$LIB/cpp/*.cpp" >/dev/null; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  if [ -z "$(find "$B/native/libimgprocessor.so" -newer $LIB/cpp 2>/dev/null)" ] || [ -n "$(find $LIB/cpp -newer "$B/native/libimgprocessor.so")" ]; then
    g++ -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" $(pkg-config --cflags opencv4) $LIB/cpp/*.cpp \
      -o "$B/native/libimgprocessor.so" $(pkg-config --libs opencv4)
  fi
  cp -f "$(ls /usr/lib/jni/libopencv_java4*.so | head -1)" "$B/native/libopencv_java4.so"
fi

# Robolectric finds the linked resources through this file.
mkdir -p "$B/generated-test-resources/com/android/tools"
cat > "$B/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$B/AndroidManifest.xml
android_custom_package=com.photo.translation
PROPS
