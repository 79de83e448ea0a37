#!/usr/bin/env bash
# The start: brings up the stand-in servers (stubs/server) and launches MainActivity under
# Robolectric as a launcher would (stubs/start); what the screen shows is saved to
# target/screen.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start-servers.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
cat target/screen.txt
