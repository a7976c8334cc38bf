#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs: R classes for the app and every
# library package, and the resource APK that Robolectric loads.
# Each AAR that Maven copied into TARGET_DIR/aar is unpacked into a folder of its own.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  lib=${aar%.aar}/
  mkdir -p "$lib"
  (cd "$lib" && jar xf "$aar")
  # Folders for API levels newer than the API-29 framework-res do not link against it.
  rm -rf "$lib"res/*-v3[0-9] "$lib"res/*-v3[0-9]-*
  # aapt v1 reads ids only in their older <item type="id"> form.
  [ -d "$lib"res ] && find "$lib"res -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  [ -d "$lib"res ] && res+=(-S "$lib"res)
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib"AndroidManifest.xml | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
mkdir -p "$target"/generated-sources/r "$target"/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$2" \
  -J "$target"/generated-sources/r -F "$target"/app-resources.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
