#!/usr/bin/env bash
# Sets up MariaDB's jobs table (installing and starting the server when needed), then builds and tests.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server mariadb-client
fi
if ! mariadb-admin --silent ping; then
	# a pid file left by a killed server whose process is gone, or a zombie, stops the start
	pid=$(cat /run/mysqld/mysqld.pid 2>/dev/null || true)
	ps -o stat= -p "${pid:-0}" 2>/dev/null | grep -v Z >/dev/null || rm -f /run/mysqld/mysqld.pid
	service mariadb start
	for _ in $(seq 60); do mariadb-admin --silent ping && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS boa; CREATE USER IF NOT EXISTS boa@localhost IDENTIFIED BY 'boa'; GRANT ALL ON boa.* TO boa@localhost"
mariadb boa < src/main/resources/jobs.sql
mvn -B package
