#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project root, after the AARs are copied to target/aar.
# Unpacks each AAR's classes into target/classes, then has Debian's aapt build target/resources.ap_
# (what Robolectric loads) and the libraries' R classes from src/main/res and the AARs' res.
set -euo pipefail
out=target
x=$out/aar-unpacked
gen=$out/generated-sources/aapt
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" "$out/classes"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
  d=$x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# aapt v1 rejects three things in these AARs' res: <id name=".."/>, a format on an android: attr,
# and forward @id/ references in layouts.
find "$x" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[a-z|]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' {} +
find "$x" -path '*/res/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$out/resources.ap_"
# aapt also writes the app's R, which src/main/java holds by hand: keep that one once its ids agree.
made=$gen/com/eldelia/yjp/R.java
sed -n 's/.*int \([A-Za-z0-9_]*\) = \(0x[0-9a-f]*\);.*/\1=\2;/p' src/main/java/com/eldelia/yjp/R.java |
  while read -r pair; do
    grep -q "int $pair" "$made" || { echo "aapt gave another id than R.java: $pair" >&2; exit 1; }
  done
rm "$made"
