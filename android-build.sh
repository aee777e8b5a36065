#!/usr/bin/env bash
# The Android part of the build, run by maven-antrun in the initialize phase:
# unpacks the AARs, makes resources.ap_ and R.java with aapt, compiles the AIDL,
# builds the native engine stand-in and writes Robolectric's test_config.properties.
# Arguments: project dir, target dir, framework-res.apk, java home.
set -euo pipefail
base=$1 target=$2 framework=$3 jhome=$4
aar=$target/aar gen=$target/generated-sources

# AARs: classes.jar onto the class path (test-only AARs onto the test class path)
res_dirs=() packages=()
for f in "$aar"/*.aar; do
  n=$(basename "$f" .aar)
  x=$aar/x/$n
  if [ ! -d "$x" ]; then mkdir -p "$x"; unzip -qo "$f" -d "$x"; fi
  case "$n" in *.monitor|*.espresso-idling-resource) dest=$target/test-libs;; *) dest=$target/classes;; esac
  mkdir -p "$dest"
  [ -f "$x/classes.jar" ] && [ ! -f "$x/.unpacked" ] && unzip -qo "$x/classes.jar" -d "$dest" -x 'META-INF/*' && touch "$x/.unpacked"
  [ "$dest" = "$target/classes" ] || continue
  [ -n "$(find "$x/res" -type f 2>/dev/null | head -1)" ] && res_dirs+=(-S "$x/res")
  [ -s "$x/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
done
packages+=(cn.fensadex.jscript)

# resources: one table for the app and the AARs; public.xml keeps the given ids
mkdir -p "$gen/r" "$gen/aidl"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$gen/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# AIDL
for f in $(cd "$base/src/main/aidl" && find . -name '*.aidl'); do
  aidl -I"$base/src/main/aidl" -o"$gen/aidl" "$base/src/main/aidl/$f"
done

# the native engine stand-in: libjsc.so and libapp.so
mkdir -p "$target/native"
jni=(-shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux")
gcc "${jni[@]}" -o "$target/native/libjsc.so" "$base/stubs/native/jsc.c"
gcc "${jni[@]}" -o "$target/native/libapp.so" "$base/stubs/native/app.c" \
  -L"$target/native" -ljsc -Wl,-rpath,'$ORIGIN'

# Robolectric reads the app's manifest, resources and assets from here
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.torlerel.zpt
EOF
