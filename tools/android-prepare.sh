#!/bin/sh
# Unpacks the AARs that Maven copied, merges their classes, and has Debian's aapt build R and the
# resource table; then writes the file through which Robolectric finds the app's resources.
# Arguments: target folder, project folder, framework-res.apk.
set -e
TARGET="$1"; BASE="$2"; FRAMEWORK="$3"
AARS="$TARGET/aar"; MERGED="$TARGET/aar-merged"
rm -rf "$MERGED"; mkdir -p "$MERGED" "$TARGET/classes" "$TARGET/generated-sources/r"
RES_ARGS=""; PACKAGES=""
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$AARS/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$MERGED" -x 'META-INF/*' 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    RES_ARGS="$RES_ARGS -S $dir/res"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.core.R is the project's own (src/main/java/androidx/core/R.java).
  if [ -n "$pkg" ] && [ "$pkg" != "androidx.core" ]; then
    PACKAGES="$PACKAGES:$pkg"
  fi
done
# The support library AARs (for Glide 3) give their classes only: their resources repeat androidx's.
for aar in "$TARGET"/aar-support/*.aar; do
  [ -f "$aar" ] || continue
  dir="$TARGET/aar-support/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d "$MERGED" -x 'META-INF/*' 2>/dev/null || true; }
done
(cd "$MERGED" && jar cf "$TARGET/aar-classes.jar" .)
cp -r "$MERGED"/. "$TARGET/classes/"
# Robolectric reads assets from the resource table it is given, so the table holds the app's
# assets together with the tests' own (src/test/assets).
MERGED_ASSETS="$TARGET/merged-assets"
rm -rf "$MERGED_ASSETS"; mkdir -p "$MERGED_ASSETS"
for dir in "$BASE/src/main/assets" "$BASE/src/test/assets"; do
  [ -d "$dir" ] && cp -r "$dir"/. "$MERGED_ASSETS"/
done
ASSETS=""
[ -n "$(ls "$MERGED_ASSETS")" ] && ASSETS="-A $MERGED_ASSETS"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $RES_ARGS $ASSETS \
  --extra-packages "${PACKAGES#:}" -I "$FRAMEWORK" \
  -F "$TARGET/resources.ap_" -J "$TARGET/generated-sources/r"
CONFIG="$TARGET/robolectric-config/com/android/tools"
mkdir -p "$CONFIG"
cat > "$CONFIG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$MERGED_ASSETS
android_resource_apk=$TARGET/resources.ap_
android_custom_package=com.pelterel.cloudstorage
PROPS
