#!/usr/bin/env bash
# Runs the real push server pushd (npm pushd 1.6.5) and Debian's redis-server for tests, on 127.0.0.1 only.
# Usage: bash pushd/pushd.sh install|start|stop|flush
#   install  npm install here (npm registry only) if node_modules/pushd is missing
#   start    redis on 127.0.0.1:6379, then pushd on 127.0.0.1:8085 (does nothing if both already answer)
#   stop     stops the pushd and redis started here (pid files in run/)
#   flush    empties redis (FLUSHALL) so tests start from a clean pushd state
set -euo pipefail
cd "$(dirname "$0")"
RUN="$PWD/run"
REDIS_PORT=6379
PUSHD_URL=http://127.0.0.1:8085/subscriber/x

need() {
	local missing=()
	for c in "$@"; do command -v "$c" >/dev/null 2>&1 || missing+=("$c"); done
	if [ ${#missing[@]} -gt 0 ]; then echo "pushd.sh: missing: ${missing[*]}" >&2; exit 1; fi
}
redis_up() { [ "$(redis-cli -h 127.0.0.1 -p $REDIS_PORT ping 2>/dev/null)" = "PONG" ]; }
pushd_up() { [ "$(curl -s -o /dev/null -w '%{http_code}' --max-time 2 $PUSHD_URL 2>/dev/null)" = "404" ]; }
wait_for() { # wait_for <check> <log>
	for _ in $(seq 1 100); do "$1" && return 0; sleep 0.2; done
	echo "pushd.sh: $1 failed after 20 s; tail of $2:" >&2
	tail -n 30 "$2" >&2 || true
	exit 1
}
stop_pid() { # stop_pid <pidfile>
	[ -f "$1" ] || return 0
	local pid; pid=$(cat "$1")
	if kill -0 "$pid" 2>/dev/null; then
		kill -TERM "$pid"
		for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
	fi
	rm -f "$1"
}

case "${1:-}" in
install)
	need node npm
	[ -d node_modules/pushd ] || npm install --no-audit --no-fund
	;;
start)
	need node redis-server redis-cli curl
	[ -d node_modules/pushd ] || { echo "pushd.sh: run 'install' first" >&2; exit 1; }
	mkdir -p "$RUN"
	if ! redis_up; then
		redis-server --port $REDIS_PORT --bind 127.0.0.1 --daemonize yes \
			--save "" --pidfile "$RUN/redis.pid" --dir "$RUN" --logfile "$RUN/redis.log"
		wait_for redis_up "$RUN/redis.log"
	fi
	if ! pushd_up; then
		setsid nohup node start.js >> "$RUN/pushd.log" 2>&1 < /dev/null &
		wait_for pushd_up "$RUN/pushd.log"
	fi
	echo "pushd up on http://127.0.0.1:8085 (redis 127.0.0.1:$REDIS_PORT)"
	;;
stop)
	stop_pid "$RUN/pushd.pid"
	stop_pid "$RUN/redis.pid"
	;;
flush)
	need redis-cli
	redis-cli -h 127.0.0.1 -p $REDIS_PORT FLUSHALL >/dev/null
	;;
*)
	echo "usage: $0 install|start|stop|flush" >&2
	exit 2
	;;
esac
