#!/usr/bin/env bash
# Unpacks the support AARs and runs Debian's aapt: R for the app and each library, and the
# resource table Robolectric reads (target/resources.ap_), named in test_config.properties.
set -e
base=$1; target=$2; framework=$3
aars=$target/aars
rm -rf "$aars/x"; mkdir -p "$aars/x" "$target/generated-sources/r"
res=(); pkgs=()
for aar in "$aars"/*.aar; do
  dir=$aars/x/$(basename "$aar" .aar)
  mkdir -p "$dir"; (cd "$dir" && unzip -q -o "$aar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.weldero.ynwmelly
PROPS
