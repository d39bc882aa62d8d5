#!/usr/bin/env bash
# The start command: builds the app and starts it under Robolectric (its host here) from the
# manifest's launcher activity through the real Application, with the stub PBX server running
# (StartTest), and prints what each screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipPartTests=true -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false
