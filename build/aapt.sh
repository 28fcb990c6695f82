#!/usr/bin/env bash
# Resource step of the Maven build (called by maven-antrun-plugin, argument: the target folder).
# Unpacks the AndroidX AARs that maven-dependency-plugin copied, puts their classes on the class
# path, links the app's res/ with theirs through Debian's aapt into R.java and a resource apk,
# and writes the test_config.properties that Robolectric's binary resource mode reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
unpack() { # $1 AAR folder, $2 where its classes go
  local name out
  name=$(basename "$1")
  out=$target/aar/unpacked/$name
  rm -rf "$out"
  mkdir -p "$out"
  unzip -q -o "$1"/*.aar -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
  done
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    # Debian's aapt knows neither android:lStar (API 31) nor the <id/> shorthand.
    find "$out/res" -name '*.xml' -exec sed -i \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
}

for dir in "$target"/aar/main/*/; do
  unpack "${dir%/}" "$target/classes"
done
for dir in "$target"/aar/test/*/; do
  [ -d "$target/aar/main/$(basename "$dir")" ] || unpack "${dir%/}" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --no-crunch --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -m -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quasatec.notice
EOF
