#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
# class path (target/classes, or target/test-classes for test-only AARs) and runs Debian's aapt
# over the app's and the libraries' resources: R.java for every package and the resource apk that
# Robolectric reads (target/resources.ap_).
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  kind=$(basename "$(dirname "$aar")")
  dest="$T/aar-unpacked/$name"
  [ -d "$dest" ] && continue
  mkdir -p "$dest"
  unzip -q -o "$aar" -d "$dest"
  out="$T/classes"
  [ "$kind" = test ] && out="$T/test-classes"
  for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$kind" = test ] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)
  packages+=("$pkg")
  # androidx.core repeats support-compat's resources, which aapt rejects; its package still gets an R.
  if [ "$name" != androidx.core.core ] && [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then
    res_args+=(-S "$dest/res")
  fi
  [ -d "$dest/assets" ] && res_args+=(-A "$dest/assets")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${res_args[@]}" -A src/main/assets --auto-add-overlay \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
