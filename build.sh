#!/bin/bash
# ./build.sh          build and run all tests (mvn clean verify)
# ./build.sh start    start the app under Robolectric: prints the screen's text, saves target/start.png
# ./build.sh ARGS     mvn ARGS
set -euo pipefail
cd "$(dirname "$0")"
# aapt v1 and the API 29 framework-res.apk come from Debian (amd64 and arm64)
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
# Robolectric on SDK 35 needs Java 21+: Temurin 25 (amd64 or arm64 directory)
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
[ -n "$JAVA_HOME" ] || { echo "no /usr/lib/jvm/temurin-25-jdk-*" >&2; exit 1; }
export JAVA_HOME
if [ $# -eq 0 ]; then set -- clean verify; fi
if [ "$1" = start ]; then
  mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
  mkdir -p target && cp app/target/start.png target/start.png
  echo "screenshot: target/start.png"
  exit 0
fi
exec mvn -B "$@"
