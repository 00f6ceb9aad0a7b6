#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that copy-dependencies left in target/aar:
# their classes go on the class path (target/classes; test-only ones in target/test-classes), their
# res/ into aapt 1, which writes target/resources.ap_ and the libraries' R classes. The app's own
# R.java is committed; src/main/res/values/public.xml keeps its ids.
set -euo pipefail
t=target
rm -rf "$t/aar/x" "$t/generated-sources/aapt"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"
args=() pkgs=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) d="$t/aar/x/$name" out="$t/classes"
  [ -e "$t/aar/main/$name.aar" ] || out="$t/test-classes"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] && [ -d "$d/res" ] || continue
  # aapt 1 wants <item type="id" name=…/> where newer AARs write <id name=…/>.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's#</id>#</item>#g' {} +
  args+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" = androidx.appcompat ] || pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -F "$t/resources.ap_" \
  -J "$t/generated-sources/aapt" --custom-package androidx.appcompat \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
