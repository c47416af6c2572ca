#!/usr/bin/env bash
# Unzips each AAR that copy-dependencies put under target/aars: its classes (and libs/*.jar) into
# target/classes, its res/ and AndroidManifest.xml into target/aar/<artifact-version>/ for aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes aar
for f in $(find aars -name '*.aar' | sort); do
  d="aar/$(basename "$(dirname "$(dirname "$(dirname "$f")")")")-$(basename "$f" .aar)"
  [ -e "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -d classes -x 'META-INF/*' || [ $? = 11 ]; }
  done
  touch "$d/.done"
done
