#!/usr/bin/env bash
# Builds the plug-in and runs every test. The MySQL tests run against a MariaDB server that this
# script starts on 127.0.0.1 (installing Debian's mariadb-server where it is missing) and stops at
# the end.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

port=${YUPAY_TEST_MYSQL_PORT:-3307}
db=$(mktemp -d)
mariadb-install-db --user=root --datadir="$db/data" --auth-root-authentication-method=normal >"$db/install.log" 2>&1
mariadbd --user=root --datadir="$db/data" --socket="$db/sock" --pid-file="$db/pid" \
  --port="$port" --bind-address=127.0.0.1 >"$db/server.log" 2>&1 &
dbpid=$!
trap 'kill "$dbpid" 2>/dev/null; wait "$dbpid" 2>/dev/null; rm -rf "$db"' EXIT
for _ in $(seq 60); do
  mariadb-admin --socket="$db/sock" -u root ping >/dev/null 2>&1 && break
  sleep 0.5
done
mariadb --socket="$db/sock" -u root -e "CREATE DATABASE yupay_test;
  CREATE USER 'yupay'@'127.0.0.1' IDENTIFIED BY 'yupay';
  GRANT ALL ON yupay_test.* TO 'yupay'@'127.0.0.1';"

mvn -B -ntp verify -Dyupay.mysql.port="$port"
