#!/usr/bin/env bash
# Starts the program: the database, the station stand-in and Tomcat 9 with the web application.
#   scripts/start.sh          build if needed, lay out the run folder, start everything
#   scripts/start.sh stop     stop Tomcat and the station again
# The run folder (ENVIRONET_RUN, default target/run) holds what the web application reaches by its
# install-relative paths: Tomcat runs in <run>/tomcat with its working directory <run>/tomcat/bin,
# so ../../db/bin, ../../niagara, ../../web and ../../temp are folders of the run folder.
set -euo pipefail
REPO="$(cd "$(dirname "$0")/.." && pwd)"
export ENVIRONET_RUN="${ENVIRONET_RUN:-$REPO/target/run}"
RUN="$ENVIRONET_RUN"
TOMCAT_VERSION=9.0.98
HTTP_PORT="${ENVIRONET_HTTP_PORT:-8080}"

if [ "${1:-start}" = stop ]; then
    [ -x "$RUN/tomcat/bin/catalina.sh" ] && (cd "$RUN/tomcat/bin" && ./catalina.sh stop 20 -force >/dev/null 2>&1 || true)
    bash "$REPO/scripts/station.sh" stop || true
    echo "Stopped."
    exit 0
fi

# the build
if [ ! -f "$REPO/004_evo/target/ROOT.war" ] || [ ! -d "$REPO/stubs/station/target/dependency" ]; then
    (cd "$REPO" && mvn -B -q package -DskipTests)
fi

# the database
bash "$REPO/scripts/db-setup.sh"

# the run folder
mkdir -p "$RUN/db/bin" "$RUN/niagara/daemonhome/stations" "$RUN/niagara/security/licenses" \
         "$RUN/web/conf" "$RUN/web/cert" "$RUN/web/bin" "$RUN/temp" "$RUN/logs"
ln -sf "$(command -v mariadb-dump)" "$RUN/db/bin/mariadb-dump.exe"
ln -sf "$(command -v mariadb)" "$RUN/db/bin/mariadb.exe"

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

# the station stand-in, then Tomcat
bash "$REPO/scripts/station.sh" start
export CATALINA_OPTS="-Denvironet.locale.dir=$REPO/004_evo/src/main/locale -Denvironet.run=$RUN -Denvironet.db=environet ${CATALINA_OPTS:-}"
(cd "$RUN/tomcat/bin" && ./catalina.sh start >/dev/null)
for _ in $(seq 1 120); do
    code=$(curl -s -o /dev/null -w '%{http_code}' "http://localhost:$HTTP_PORT/rest/v1/system-status" || true)
    [ "$code" = 200 ] && break
    sleep 1
done
echo "Environet: http://localhost:$HTTP_PORT/rest (log: $RUN/tomcat/logs/catalina.out)"
