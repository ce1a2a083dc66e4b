#!/usr/bin/env bash
# Packages src/main/res, src/main/assets and the AARs' res with Debian's aapt into target/app.ap_,
# the resource file Robolectric reads, and generates the R classes of the AARs' packages.
# The committed R classes (cn.ss911.android, io.agora.karaoke_view_ex, cn.altenia.voiceutil) stay.
# Usage: resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
aars="$target/aar"
work="$target/aar-res"
gen="$target/generated-sources/r"
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$work/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # the AAR's classes go on the compile and test classpath
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages+=("$pkg")
  # rewrites this aapt needs: <id name=".."/> items, framework attrs defined again, ids used before
  # their @+id
  find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir/res" 2>/dev/null | sed 's#@+id/##' | sort -u || true)
  if [ -n "$ids" ]; then
    mkdir -p "$dir/res/values"
    { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
      for id in $ids; do echo "<item type=\"id\" name=\"$id\"/>"; done
      echo '</resources>'; } > "$dir/res/values/aapt_ids.xml"
  fi
  res_args+=(-S "$dir/res")
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
# this aapt knows the framework of API 29, which lacks the foregroundServiceType "microphone" (API 30)
sed -E '/foregroundServiceType/s/microphone\|//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m -J "$gen" -M "$target/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -A src/main/assets --auto-add-overlay "${extra[@]}" -I "$framework" -F "$target/app.ap_"
# the project's own R classes are committed
rm -rf "$gen/cn/ss911/android" "$gen/io/agora/karaoke_view_ex" "$gen/cn/altenia/voiceutil"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
PROPS
