#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric from its launcher activity, reading commands
# (screen, tap, type, back, menu, drawer, wait, png, quit) from standard input and printing the screen after each.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile
exec mvn -q -B exec:java -Drobolectric.usePreinstrumentedJars=false
