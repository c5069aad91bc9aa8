#!/bin/bash
# Stands in for the Sell It chat server's operation: starts or stops prosody (localhost:5222) with this directory's config.
# Usage: prosody.sh start|stop. State lives in run/ next to this script (fresh accounts on each start).
set -e
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/run"
PIDFILE="$RUN/prosody.pid"
export SELLIT_PROSODY_DIR="$DIR" SELLIT_PROSODY_RUN="$RUN"

port_open() { (exec 3<>/dev/tcp/localhost/5222) 2>/dev/null; }

# alive and not a zombie
running() { local pid; pid="$(cat "$PIDFILE" 2>/dev/null)" && [ -n "$pid" ] && ps -o stat= -p "$pid" | grep -qv Z; }

stop() {
    if running; then
        kill "$(cat "$PIDFILE")"
        for _ in $(seq 50); do running || break; sleep 0.1; done
        for _ in $(seq 50); do port_open || break; sleep 0.1; done
    fi
    rm -f "$PIDFILE"
}

start() {
    if running; then echo "prosody already running (pid $(cat "$PIDFILE"))"; return 0; fi
    if port_open; then
        # Debian's package may have started its own prosody on 5222; its init script can miss the
        # process (it looks for lua5.2), so fall back to the pid in the system pidfile
        service prosody stop >/dev/null 2>&1 || true
        for _ in $(seq 20); do port_open || break; sleep 0.1; done
        if port_open && [ -f /run/prosody/prosody.pid ]; then kill "$(cat /run/prosody/prosody.pid)" 2>/dev/null || true; fi
        for _ in $(seq 50); do port_open || break; sleep 0.1; done
        if port_open; then echo "port 5222 is used by another program" >&2; exit 1; fi
    fi
    mkdir -p "$RUN"
    rm -rf "$RUN/data" "$RUN/prosody.log" "$RUN/prosody.out"
    mkdir -p "$RUN/data"
    if [ ! -f "$RUN/localhost.crt" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
            -addext "subjectAltName=DNS:localhost" \
            -keyout "$RUN/localhost.key" -out "$RUN/localhost.crt" >/dev/null 2>&1
    fi
    prosody --config "$DIR/prosody.cfg.lua" -D >>"$RUN/prosody.out" 2>&1 </dev/null
    for _ in $(seq 100); do
        if port_open; then echo "prosody started (pid $(cat "$PIDFILE" 2>/dev/null))"; return 0; fi
        sleep 0.1
    done
    echo "prosody did not open port 5222; see $RUN/prosody.log and $RUN/prosody.out" >&2
    exit 1
}

case "$1" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
