#!/usr/bin/env bash
# Starts, stops or reports the station: the stand-in station program (stubs/station) with the
# station module (003_environet), as its own process in the background. The project's start script
# and the web application (station start and stop around a restore) both use it.
#
#   scripts/station.sh start    start the station unless it runs; return once it answers its ping
#                               (exit 0), or after STATION_START_TIMEOUT seconds (exit 1, the
#                               process left running) or when the process ends (exit 1)
#   scripts/station.sh stop     stop the station started from the pid file (TERM, after
#                               STATION_STOP_TIMEOUT seconds KILL); exit 0, also when none runs
#   scripts/station.sh status   exit 0 and print the pid when it runs, else exit 3
#
# Settings, from the environment (defaults in brackets):
#   ENVIRONET_RUN           run folder [<repository>/target/run]; the station's home is its
#                           niagara/ folder (stations under niagara/daemonhome/stations)
#   STATION_NIAGARA_HOME    the station's home [$ENVIRONET_RUN/niagara]
#   STATION_CLASSPATH       [<repository>/stubs/station/target/classes:<repository>/stubs/station/target/dependency/*]
#   STATION_LOCALE_DIR      locale bundles [<repository>/004_evo/src/main/locale]
#   STATION_SETTINGS        settings file handed to the program [none: the station.properties it carries]
#   STATION_PID_FILE        [$ENVIRONET_RUN/station.pid]
#   STATION_LOG             the program's output [$ENVIRONET_RUN/logs/station.log]
#   STATION_PING_URL        [http://localhost:8686/environet/ping]
#   STATION_START_TIMEOUT   seconds [120]
#   STATION_STOP_TIMEOUT    seconds [30]
#   JAVA                    [$JAVA_HOME/bin/java, else java]
#   STATION_JAVA_OPTS       more JVM options, split on blanks [none]
set -euo pipefail

REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
RUN_DIR="${ENVIRONET_RUN:-$REPO/target/run}"
NIAGARA_HOME="${STATION_NIAGARA_HOME:-$RUN_DIR/niagara}"
CLASSPATH_="${STATION_CLASSPATH:-$REPO/stubs/station/target/classes:$REPO/stubs/station/target/dependency/*}"
LOCALE_DIR="${STATION_LOCALE_DIR:-$REPO/004_evo/src/main/locale}"
SETTINGS="${STATION_SETTINGS:-}"
PID_FILE="${STATION_PID_FILE:-$RUN_DIR/station.pid}"
LOG="${STATION_LOG:-$RUN_DIR/logs/station.log}"
PING_URL="${STATION_PING_URL:-http://localhost:8686/environet/ping}"
START_TIMEOUT="${STATION_START_TIMEOUT:-120}"
STOP_TIMEOUT="${STATION_STOP_TIMEOUT:-30}"
if [ -n "${JAVA:-}" ]; then
    JAVA_BIN="$JAVA"
elif [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ]; then
    JAVA_BIN="$JAVA_HOME/bin/java"
else
    JAVA_BIN=java
fi

log() { echo "station.sh: $*"; }

# The pid in the pid file when that process still runs and is the station program.
running_pid() {
    local pid
    [ -f "$PID_FILE" ] || return 1
    pid="$(tr -dc '0-9' < "$PID_FILE")"
    [ -n "$pid" ] || return 1
    kill -0 "$pid" 2>/dev/null || return 1
    if [ -r "/proc/$pid/cmdline" ] && ! tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q 'standin\.station\.StationStandIn'; then
        return 1
    fi
    echo "$pid"
}

answers() {
    local code
    code="$(curl -s -o /dev/null -w '%{http_code}' --max-time 5 "$PING_URL" 2>/dev/null || true)"
    [ "$code" = 200 ]
}

start() {
    local pid
    if pid="$(running_pid)"; then
        log "the station runs already (pid $pid)"
    elif answers; then
        log "a station already answers at $PING_URL (not started from $PID_FILE)"
        return 0
    else
        [ -d "${CLASSPATH_%%:*}" ] || [ -f "${CLASSPATH_%%:*}" ] \
            || { log "the station's classes are missing: ${CLASSPATH_%%:*} (build stubs/station first)"; return 1; }
        mkdir -p "$NIAGARA_HOME" "$(dirname "$PID_FILE")" "$(dirname "$LOG")"
        local args=()
        [ -n "$SETTINGS" ] && args+=("$SETTINGS")
        # A session of its own, so that the station outlives the shell or the web application that
        # started it; the pid file gets the pid of the JVM itself (exec).
        # shellcheck disable=SC2086
        setsid bash -c 'echo $$ > "$0"; exec "$@"' "$PID_FILE" \
            "$JAVA_BIN" ${STATION_JAVA_OPTS:-} -cp "$CLASSPATH_" \
            "-Dniagara.home=$NIAGARA_HOME" "-Denvironet.locale.dir=$LOCALE_DIR" \
            standin.station.StationStandIn "${args[@]}" \
            >> "$LOG" 2>&1 < /dev/null &
        for _ in $(seq 1 50); do
            [ -s "$PID_FILE" ] && break
            sleep 0.1
        done
        pid="$(tr -dc '0-9' < "$PID_FILE" 2>/dev/null || true)"
        log "started the station (pid ${pid:-?}, log $LOG)"
    fi

    local deadline=$((SECONDS + START_TIMEOUT))
    until answers; do
        if ! running_pid >/dev/null; then
            log "the station ended before it answered; the end of $LOG:"
            tail -n 30 "$LOG" 2>/dev/null || true
            rm -f "$PID_FILE"
            return 1
        fi
        if [ "$SECONDS" -ge "$deadline" ]; then
            log "the station does not answer at $PING_URL after ${START_TIMEOUT} s"
            return 1
        fi
        sleep 1
    done
    log "the station answers at $PING_URL"
}

stop() {
    local pid
    if ! pid="$(running_pid)"; then
        log "no station runs from $PID_FILE"
        rm -f "$PID_FILE"
        return 0
    fi
    kill -TERM "$pid" 2>/dev/null || true
    local deadline=$((SECONDS + STOP_TIMEOUT))
    while kill -0 "$pid" 2>/dev/null; do
        if [ "$SECONDS" -ge "$deadline" ]; then
            log "the station (pid $pid) did not end within ${STOP_TIMEOUT} s; killing it"
            kill -KILL "$pid" 2>/dev/null || true
            sleep 1
            break
        fi
        sleep 0.5
    done
    rm -f "$PID_FILE"
    log "stopped the station (pid $pid)"
}

status() {
    local pid
    if pid="$(running_pid)"; then
        echo "$pid"
        return 0
    fi
    return 3
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    status) status ;;
    *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
