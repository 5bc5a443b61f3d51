#!/usr/bin/env bash
# Starts the program: the database, the stand-ins of the station, the front web server, the IP
# camera, the chart export server and the PDUs, and Tomcat 9 with the web application.
#   scripts/start.sh          build if needed, lay out the run folder, start everything
#   scripts/start.sh stop     stop Tomcat, the station, the front web server, the camera, the
#                             chart export server and the PDUs again
#   scripts/start.sh layout   only lay out the run folder (the tests' Program does this too)
# The run folder (ENVIRONET_RUN, default target/run) holds what the web application reaches by its
# install-relative paths: Tomcat runs in <run>/tomcat with its working directory <run>/tomcat/bin,
# so ../../db/bin, ../../niagara, ../../web and ../../temp are folders of the run folder.
set -euo pipefail
REPO="$(cd "$(dirname "$0")/.." && pwd)"
export ENVIRONET_RUN="${ENVIRONET_RUN:-$REPO/target/run}"
RUN="$ENVIRONET_RUN"
TOMCAT_VERSION=9.0.98
HTTP_PORT="${ENVIRONET_HTTP_PORT:-8080}"

CAMERA_PID_FILE="$RUN/camera.pid"
CHARTS_PID_FILE="$RUN/charts.pid"
DEVICE_PID_FILE="$RUN/device.pid"

if [ "${1:-start}" = stop ]; then
    [ -x "$RUN/tomcat/bin/catalina.sh" ] && (cd "$RUN/tomcat/bin" && ./catalina.sh stop 20 -force >/dev/null 2>&1 || true)
    bash "$REPO/scripts/station.sh" stop || true
    [ -x "$RUN/web/bin/httpd.exe" ] && "$RUN/web/bin/httpd.exe" -k stop -n EnvironetWeb >/dev/null || true
    for pid_file in "$CAMERA_PID_FILE" "$CHARTS_PID_FILE" "$DEVICE_PID_FILE"; do
        if [ -s "$pid_file" ]; then
            kill "$(cat "$pid_file")" 2>/dev/null || true
            rm -f "$pid_file"
        fi
    done
    echo "Stopped."
    exit 0
fi

# The run folder: the install's folders, the MariaDB client tools and the stand-ins of the Windows
# host's programs (stubs/windows: how a command line reaches a program, cmd.exe's tasklist), the
# front web server (stubs/httpd) with its HTTPS files, of which the provided certificate is made
# here for localhost.
layout() {
    mkdir -p "$RUN/db/bin" "$RUN/niagara/daemonhome/stations" "$RUN/niagara/security/licenses" \
             "$RUN/web/conf/environet-original" "$RUN/web/cert/provided" "$RUN/web/bin" "$RUN/temp" "$RUN/logs"
    ln -sf "$REPO/stubs/windows/winexe" "$RUN/db/bin/mariadb-dump.exe"
    ln -sf "$REPO/stubs/windows/winexe" "$RUN/db/bin/mariadb.exe"
    ln -sf "$REPO/stubs/windows/cmd.exe" "$RUN/windows\system32\cmd.exe"
    ln -sf "$REPO/stubs/httpd/httpd.exe" "$RUN/web/bin/httpd.exe"
    local original="$RUN/web/conf/environet-original"
    [ -f "$original/httpd-ssl-on.conf" ] || cp "$REPO/stubs/httpd/conf/httpd-ssl-on.conf" "$original/"
    [ -f "$original/httpd-ssl-off.conf" ] || : > "$original/httpd-ssl-off.conf"
    [ -f "$RUN/web/conf/httpd-ssl.conf" ] || : > "$RUN/web/conf/httpd-ssl.conf"
    local provided="$RUN/web/cert/provided"
    if [ ! -f "$provided/server.key" ] && command -v openssl >/dev/null 2>&1; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
            -keyout "$provided/server.key" -out "$provided/server.crt" 2>/dev/null
        cp "$provided/server.crt" "$provided/server-ca.crt"
    fi
}

if [ "${1:-start}" = layout ]; then
    layout
    exit 0
fi

# the build
if [ ! -f "$REPO/004_evo/target/ROOT.war" ] || [ ! -d "$REPO/stubs/station/target/dependency" ] \
        || [ ! -d "$REPO/stubs/camera/target/classes" ] || [ ! -d "$REPO/stubs/charts/target/classes" ] \
        || [ ! -d "$REPO/stubs/device/target/dependency" ]; then
    (cd "$REPO" && mvn -B -q package -DskipTests)
fi

# the database
bash "$REPO/scripts/db-setup.sh"

layout

# Tomcat, from Maven's distribution of it
if [ ! -x "$RUN/tomcat/bin/catalina.sh" ]; then
    ZIP="$HOME/.m2/repository/org/apache/tomcat/tomcat/$TOMCAT_VERSION/tomcat-$TOMCAT_VERSION.zip"
    [ -f "$ZIP" ] || mvn -B -q dependency:get -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip
    rm -rf "$RUN/tomcat" "$RUN/apache-tomcat-$TOMCAT_VERSION"
    (cd "$RUN" && unzip -q "$ZIP" && mv "apache-tomcat-$TOMCAT_VERSION" tomcat)
    chmod +x "$RUN"/tomcat/bin/*.sh
    rm -rf "$RUN"/tomcat/webapps/*
    sed -i "s/port=\"8080\"/port=\"$HTTP_PORT\"/" "$RUN/tomcat/conf/server.xml"
fi
rm -rf "$RUN/tomcat/webapps/ROOT" "$RUN/tomcat/webapps/ROOT.war"
cp "$REPO/004_evo/target/ROOT.war" "$RUN/tomcat/webapps/ROOT.war"

# the station stand-in, the front web server, the IP camera, the chart export server, the PDUs, then Tomcat
bash "$REPO/scripts/station.sh" start
"$RUN/web/bin/httpd.exe" -k start -n EnvironetWeb >/dev/null \
    || echo "The front web server stand-in did not start: see $RUN/web/logs/httpd-stand-in.log"
if ! { [ -s "$CAMERA_PID_FILE" ] && kill -0 "$(cat "$CAMERA_PID_FILE")" 2>/dev/null; }; then
    setsid bash -c 'echo $$ > "$0"; exec "$@"' "$CAMERA_PID_FILE" java -Djava.awt.headless=true \
        -cp "$REPO/stubs/camera/target/classes" standin.camera.CameraStandIn >> "$RUN/logs/camera.log" 2>&1 < /dev/null &
fi
if ! { [ -s "$CHARTS_PID_FILE" ] && kill -0 "$(cat "$CHARTS_PID_FILE")" 2>/dev/null; }; then
    setsid bash -c 'echo $$ > "$0"; exec "$@"' "$CHARTS_PID_FILE" java -Djava.awt.headless=true \
        -cp "$REPO/stubs/charts/target/classes" standin.charts.ChartsStandIn >> "$RUN/logs/charts.log" 2>&1 < /dev/null &
fi
if ! { [ -s "$DEVICE_PID_FILE" ] && kill -0 "$(cat "$DEVICE_PID_FILE")" 2>/dev/null; }; then
    setsid bash -c 'echo $$ > "$0"; exec "$@"' "$DEVICE_PID_FILE" java \
        -cp "$REPO/stubs/device/target/classes:$REPO/stubs/device/target/dependency/*" standin.device.DeviceStandIn \
        ${ENVIRONET_DEVICE_SETTINGS:-} >> "$RUN/logs/device.log" 2>&1 < /dev/null &
fi
export windir="$RUN/windows"
# environet.gdp.loopback: GDP discovery takes the answers of the PDU stand-in on loopback addresses
export CATALINA_OPTS="-Denvironet.locale.dir=$REPO/004_evo/src/main/locale -Denvironet.run=$RUN -Denvironet.db=environet -Denvironet.gdp.loopback=true ${CATALINA_OPTS:-}"
(cd "$RUN/tomcat/bin" && ./catalina.sh start >/dev/null)
for _ in $(seq 1 120); do
    code=$(curl -s -o /dev/null -w '%{http_code}' "http://localhost:$HTTP_PORT/rest/v1/system-status" || true)
    [ "$code" = 200 ] && break
    sleep 1
done
echo "Environet: http://localhost:$HTTP_PORT/rest (log: $RUN/tomcat/logs/catalina.out)"
