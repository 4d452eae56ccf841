#!/usr/bin/env bash
# Build step (run by Maven from the project root): unpacks the AARs that Maven copied to
# target/aars, puts their classes into target/classes, and compiles the app's resources with
# theirs through aapt, generating R for the app and for each library package.
set -euo pipefail
framework_res="$1"
mkdir -p target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework_res" -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
