#!/usr/bin/env bash
# Makes sure a MariaDB server answers on localhost:3306 (root, empty password): uses the one that
# runs, else installs Debian's mariadb-server and starts it. Then creates the database `environet`
# and its user (environet/environet), which may also create and drop the test databases environet_*.
set -euo pipefail

ask() { mariadb -uroot "$@"; }

if ! ask -e 'SELECT 1' >/dev/null 2>&1; then
    if ! command -v mariadbd >/dev/null 2>&1; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
    fi
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 1 60); do
        ask -e 'SELECT 1' >/dev/null 2>&1 && break
        sleep 1
    done
fi

ask <<'SQL'
CREATE DATABASE IF NOT EXISTS environet;
CREATE USER IF NOT EXISTS 'environet'@'localhost' IDENTIFIED BY 'environet';
CREATE USER IF NOT EXISTS 'environet'@'127.0.0.1' IDENTIFIED BY 'environet';
GRANT ALL PRIVILEGES ON `environet%`.* TO 'environet'@'localhost';
GRANT ALL PRIVILEGES ON `environet%`.* TO 'environet'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
