#!/usr/bin/env bash
# Builds every jar (bStats relocated, api, stand-ins, GameCraft) and runs the tests, with the JDK 25
# found under /usr/lib/jvm.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}"
exec mvn -B -ntp verify "$@"
