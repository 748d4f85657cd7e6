#!/usr/bin/env bash
# Installs and starts MariaDB from Debian's packages when needed, then creates the database, the
# accounts and the tables that src/main/resources/databases.xml and the tests use. A second run
# changes nothing.
set -e
cd "$(dirname "$0")/.."
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb -u root -e 'select 1' >/dev/null 2>&1 || service mariadb start
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS backend;
CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
GRANT ALL ON backend.* TO 'backend'@'localhost';
SQL
mariadb -u root backend < src/main/resources/sql/users.sql
mariadb -u root backend < src/main/resources/sql/state_c.sql
# Test logins: clerk has a users row, visitor has none.
mariadb -u root backend <<'SQL'
CREATE USER IF NOT EXISTS 'clerk'@'localhost' IDENTIFIED BY 'clerk-pass';
CREATE USER IF NOT EXISTS 'visitor'@'localhost' IDENTIFIED BY 'visitor-pass';
GRANT SELECT ON backend.users TO 'clerk'@'localhost', 'visitor'@'localhost';
INSERT IGNORE INTO users (username, clearance, station) VALUES ('clerk', 3, 'MIA');
SQL
