#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs (classes onto the class path, res/ to aapt),
# then Debian's aapt makes R for the app and each library package, and the resources apk that
# Robolectric reads through test_config.properties.
# Arguments: the AARs' paths (':'-separated), the framework-res.apk to compile against.
set -euo pipefail
cd "$(dirname "$0")/.."
aars="$1"; framework="$2"
out=target; unpacked=$out/aars; gen=$out/generated-sources/r
rm -rf "$unpacked" "$gen"; mkdir -p "$unpacked" "$gen" "$out/classes"
res_dirs=(-S src/main/res); packages=()
IFS=':' read -ra paths <<< "$aars"
for aar in "${paths[@]}"; do
  [ -n "$aar" ] || continue
  dir="$unpacked/$(echo "$aar" | sed 's|.*/repository/||; s|/|_|g')"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
  -A src/main/assets -I "$framework" -J "$gen" -F "$out/resources.apk" --extra-packages "$extra"
config=$out/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=jp.co.belbefen.mx_01
PROPS
