#!/bin/bash
# sources.sh SRCDIRS OUTDIR [EXCLUDED] -- run by exec-maven-plugin in generate-sources and generate-test-sources:
# copies each of the ':'-separated SRCDIRS that exists to OUTDIR, less each path (relative to OUTDIR) named in EXCLUDED (one per line)
set -euo pipefail
out=$2
rm -rf "$out"; mkdir -p "$out"
IFS=: read -ra srcs <<< "$1"
for src in "${srcs[@]}"; do
  if [ -d "$src" ]; then cp -r "$src"/. "$out"/; fi
done
while read -r p; do
  if [ -n "$p" ]; then rm -rf "$out/$p"; fi
done <<< "${3:-}"
