#!/usr/bin/env bash
# Android's build tools have no Maven plugin here: this unpacks the AARs (their classes into
# target/classes), compiles the app's res/ with theirs by Debian's aapt into R.java and
# target/resources.ap_, and points Robolectric at the result.
set -euo pipefail
base=$1 target=$2
ids=$target/aapt-ids/values
mkdir -p "$ids" "$target/classes" "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
    # aapt v1 reads neither <id name=".."/> nor a format on a styleable's android: attribute.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' {} +
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# Library layouts name ids before they are declared, which aapt v1 refuses: declare them all.
{ echo '<resources>'; cat "$target"/aar-unpacked/*/R.txt | awk '$2 == "id" {print $3}' | sort -u |
  sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > "$ids/ids.xml"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -S "$target/aapt-ids" -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.calneno.app --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
printf '%s\n' "android_merged_manifest=$base/src/main/AndroidManifest.xml" \
  "android_resource_apk=$target/resources.ap_" "android_custom_package=com.calneno.app" \
  > "$target/test-classes/com/android/tools/test_config.properties"
