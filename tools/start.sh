#!/usr/bin/env bash
# Starts the app: the chat server (prosody), then the app under Robolectric with the backend
# stand-in in the same process (start/java/.../StartApp.java). Extra arguments go to Maven,
# e.g. -Dsellit.latitude=51.5 -Dsellit.longitude=-0.12 -Dsellit.screenshot=screen.png
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/prosody/prosody.sh start
trap 'bash stubs/prosody/prosody.sh stop' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
