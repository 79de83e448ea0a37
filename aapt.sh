#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path and links
# the app's resources with the AARs' ones through Debian's aapt, which writes R for the app and
# for each AAR package, and the resource apk that Robolectric reads.
set -euo pipefail
BD=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$BD/aar" "$BD/classes" "$BD/test-classes" "$BD/generated-sources/r"
res=() pkgs=()
for aar in "$BD"/aars-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$BD/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -e "$BD/aars/$name.aar" ]; then out="$BD/classes"; else out="$BD/test-classes"; fi
  unzip -qo "$dir/classes.jar" -d "$out"
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I "$FRAMEWORK" -J "$BD/generated-sources/r" -F "$BD/resources.ap_"
# The first commit holds Manifest.java; aapt's copy would clash with it.
rm -f "$BD/generated-sources/r/com/ixtafen/ixtafen/Manifest.java"
