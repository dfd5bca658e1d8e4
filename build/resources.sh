#!/usr/bin/env bash
# Unpacks the AAR dependencies given as arguments (classes into target/classes, res/ for aapt) and
# links the app's and the libraries' resources with aapt into R sources for each package and the
# resource apk that Robolectric reads.
set -euo pipefail
out=target/aar
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=(-S src/main/res)
pkgs=()
for aar in "$@"; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <item type="id" .../>, not the <id .../> that newer AARs carry.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
