#!/bin/bash
# sources.sh SRCDIR OUTDIR EXCLUDED -- run by exec-maven-plugin in generate-sources:
# copies the app's sources to OUTDIR, less each path (relative to SRCDIR) named in EXCLUDED (one per line),
# then adds the stand-ins for outside SDKs from stubs/src/main/java (each file says at its top what it stands for)
set -euo pipefail
src=$1; out=$2
rm -rf "$out"; mkdir -p "$out"; cp -r "$src"/. "$out"/
while read -r p; do
  [ -n "$p" ] && rm -rf "$out/$p"
done <<< "$3"
stubs="$src/../../../stubs/src/main/java"
if [ -d "$stubs" ]; then cp -r "$stubs"/. "$out"/; fi
