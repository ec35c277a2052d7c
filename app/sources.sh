#!/bin/bash
# sources.sh SRCDIRS OUTDIR [EXCLUDED] -- run by exec-maven-plugin in generate-sources and generate-test-sources:
# copies the first of the ':'-separated SRCDIRS to OUTDIR, less each path (relative to it) named in EXCLUDED (one per line),
# then adds the other SRCDIRS that exist (the stand-ins in stubs/, each file saying at its top what it stands for)
set -euo pipefail
out=$2
rm -rf "$out"; mkdir -p "$out"
IFS=: read -ra srcs <<< "$1"
cp -r "${srcs[0]}"/. "$out"/
while read -r p; do
  if [ -n "$p" ]; then rm -rf "$out/$p"; fi
done <<< "${3:-}"
for src in "${srcs[@]:1}"; do
  if [ -d "$src" ]; then cp -r "$src"/. "$out"/; fi
done
