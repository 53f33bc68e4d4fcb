#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into target/
# (their classes into target/classes, the test-only ones into target/test-classes), then lets Debian's
# aapt make R for the app and for each library with resources, and the resource apk that Robolectric loads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res" "$t/generated-sources/r" "$t/tmp"

unpack() { # aar, classes folder
  local work
  work=$(mktemp -d)
  unzip -qo "$1" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    local name
    name=$(basename "$1" .aar)
    rm -rf "$t/aar-res/$name"
    mkdir -p "$t/aar-res/$name"
    cp -r "$work/res" "$t/aar-res/$name/"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1 > "$t/aar-res/$name/package"
  fi
  rm -rf "$work"
}

for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars-test/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

args=(-S "$root/src/main/res")
packages=()
for dir in "$t"/aar-res/*/; do
  args+=(-S "$dir/res")
  packages+=("$(cat "$dir/package")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-config/com/android/tools"
cat > "$t/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=eu.albetec.viewsensor
EOF
