#!/usr/bin/env bash
# Runs before the app's compile (from app.xml): makes R.java for the app, its extra package and the AARs
# with Debian's aapt, and target/resources.ap_ that Robolectric loads.
# Usage: support/generate.sh <app target dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
aars="$root/support/target/aar"
res=(-S "$root/src/main/res")
packages=(com.talletor.lib.imagepicker)
for d in "$aars"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_"
