#!/bin/bash
# Run by exec-maven-plugin in generate-sources: copies src/main/java to target/src-main, less the files that
# not-built.txt names (one path a line, relative to src/main/java; '#' starts a comment). With ALL=true
# (mvn -Pall) every file is copied, so the build shows every remaining error.
set -euo pipefail
B=${1:-$PWD}; ALL=${2:-false}; OUT=$B/target/src-main
rm -rf "$OUT"; mkdir -p "$OUT"
(cd "$B/src/main/java" && cp -p --parents $(find . -name '*.java' -o -name '*.kt') "$OUT")
if [ "$ALL" != true ]; then
  sed 's/#.*//; s/[[:space:]]*$//' "$B/not-built.txt" | while read -r f; do
    [ -z "$f" ] && continue
    [ -f "$B/src/main/java/$f" ] || { echo "not-built.txt: no such file $f" >&2; exit 1; }
    rm -f "$OUT/$f"
  done
fi
