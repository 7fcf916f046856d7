#!/usr/bin/env bash
# Starts the app: the stub config server (stubs/config on this machine's port 8080), then
# MainActivity under Robolectric, which prints what its first screen shows and saves the picture.
set -euo pipefail
cd "$(dirname "$0")"
python3 -m http.server 8080 --bind 127.0.0.1 --directory stubs/config > /dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -Dstyle.color=never test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false 2> /dev/null | grep -E "^(Screen|Web view|Text|Picture|\[ERROR\])"
