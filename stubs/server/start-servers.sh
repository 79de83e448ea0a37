#!/bin/bash
# Stand-in for the app's servers (not part of the app): starts Prosody (XMPP, c2s on port 30000,
# TLS required, self-signed certificate for "localhost") and webapi.py (web API on
# 127.0.0.1:8090) in the background, state in $IXTAFEN_RUN_DIR (default /tmp/ixtafen-servers).
# Does nothing for a server already running. "start-servers.sh stop" stops both.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
export IXTAFEN_SERVER_DIR=$HERE IXTAFEN_RUN_DIR=${IXTAFEN_RUN_DIR:-/tmp/ixtafen-servers}
RUN=$IXTAFEN_RUN_DIR

running() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

if [ "$1" = stop ]; then
    for name in webapi prosody; do
        if running $name; then
            kill "$(cat "$RUN/$name.pid")"
            while running $name; do sleep 0.2; done
        fi
        rm -f "$RUN/$name.pid"
    done
    exit 0
fi

mkdir -p "$RUN/prosody"
if [ ! -f "$RUN/localhost.crt" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
        -addext subjectAltName=DNS:localhost \
        -keyout "$RUN/localhost.key" -out "$RUN/localhost.crt" 2>/dev/null
fi
if ! running prosody; then
    setsid prosody -F --config "$HERE/prosody.cfg.lua" </dev/null >>"$RUN/prosody.out" 2>&1 &
    echo $! >"$RUN/prosody.pid"
fi
if ! running webapi; then
    setsid python3 "$HERE/webapi.py" </dev/null >>"$RUN/webapi.log" 2>&1 &
    echo $! >"$RUN/webapi.pid"
fi

for port in 30000 30080 8090; do
    for i in $(seq 100); do
        (echo >/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
        [ $i = 100 ] && { echo "port $port does not answer; see $RUN" >&2; exit 1; }
        sleep 0.2
    done
done
echo "servers up: xmpp localhost:30000, web api http://127.0.0.1:8090, run dir $RUN"
