#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and has Debian's aapt make R and the
# resource table that Robolectric loads. Args: project dir, build dir, classes dir, test classes dir.
set -euo pipefail
base=$1 build=$2 classes=$3 testclasses=$4
pkg=com.mivorio.tiyarty09.dev786971.app893457
mkdir -p "$classes" "$testclasses/com/android/tools" "$build/generated-sources/r"
res_args=() extra=()
for aar in "$build"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$build/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$build/resources.ap_"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
PROPS
