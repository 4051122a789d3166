#!/usr/bin/env bash
# Runs the named test classes (surefire's -Dtest pattern), one Maven run at a time on this tree.
cd "$(dirname "$0")/.." || exit 1
exec 9>/tmp/galrono-compile.lock
flock 9
mvn -q -o test -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false > target/test.log 2>&1
rc=$?
grep -v -e caution -e "WARN: Android SDK 3[67]" -e "^\s*at \(org.junit\|java\.\|jdk\.\|org.apache\|org.robolectric.internal\|sun\.\)" target/test.log | tail -${2:-80}
echo "test exit code: $rc"
