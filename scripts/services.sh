#!/usr/bin/env bash
# Installs (if missing) and starts the services MessageHub needs on this machine:
# MariaDB (stands in for MySQL) and RabbitMQ from Debian's packages, then creates the
# database and user and loads the SQL under src/main/resources/sql. The tests use their own
# database, ${MYSQL_DATABASE}_test, into which they load the same SQL themselves, and their own
# RabbitMQ virtual host, messagehub_test.
set -euo pipefail
cd "$(dirname "$0")/.."

DB_NAME=${MYSQL_DATABASE:-messagehub}
DB_USER=${MYSQL_USERNAME:-messagehub}
DB_PASSWORD=${MYSQL_PASSWORD:-messagehub}

if ! command -v mariadbd >/dev/null || ! command -v rabbitmq-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server rabbitmq-server >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start >/dev/null
fi

if ! rabbitmqctl -q status >/dev/null 2>&1; then
    rabbitmq-server -detached
    for _ in $(seq 1 60); do
        rabbitmqctl -q status >/dev/null 2>&1 && break
        sleep 2
    done
    rabbitmqctl -q await_startup
fi
# The tests use their own virtual host.
rabbitmqctl -q add_vhost messagehub_test 2>/dev/null || true
rabbitmqctl -q set_permissions -p messagehub_test "${RABBITMQ_USERNAME:-guest}" ".*" ".*" ".*"

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE DATABASE IF NOT EXISTS \`${DB_NAME}_test\` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`${DB_NAME}_test\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`${DB_NAME}_test\`.* TO '$DB_USER'@'127.0.0.1';
SQL

for sql in src/main/resources/sql/messagehub_init.sql \
           src/main/resources/sql/2026-03-23_message_channel_management_patch.sql \
           src/main/resources/sql/2026-03-23_message_source_system_patch.sql; do
    mariadb --default-character-set=utf8mb4 "$DB_NAME" < "$sql"
done
echo "MariaDB and RabbitMQ are up; database $DB_NAME is ready."
