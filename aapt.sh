#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and compiles the app's and the
# libraries' resources with aapt into target/resources.ap_, writing the libraries' R classes.
# The committed src/main/java/.../R.java stays the app's R class. Run by Maven (pom.xml).
set -euo pipefail
framework=$1
out=target/aar
gen=target/generated-sources/aapt
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=()
packages=()
for aar in target/aars/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads ids declared as <item type="id"/> only
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$gen" -F target/resources.ap_
rm "$gen"/com/evronia/iheartspo2/vip/R.java
