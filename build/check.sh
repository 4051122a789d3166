#!/usr/bin/env bash
# Compiles the main sources (one compile at a time: several people share target/) and prints the
# compiler's errors, only those whose path matches the optional grep pattern given.
cd "$(dirname "$0")/.." || exit 1
exec 9>/tmp/galrono-compile.lock
flock 9
mvn -q -o compile > target/compile.log 2>&1
rc=$?
grep -E "ERROR|^e: |warning:.*error" target/compile.log | grep -v "caution" | sed -E 's#\[\x1b\[1;31mERROR\x1b\[m\] ##; s#'"$PWD"'/##' | grep -E "${1:-.}" | head -${2:-300}
echo "compile exit code: $rc"
