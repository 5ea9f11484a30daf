#!/bin/bash
# Installs and starts what both programs and their tests need on a fresh Debian machine:
# MariaDB (lower_case_table_names=1, databases chef and mydata, user metre, schema and start data),
# Xvfb and the libraries JavaFX needs, socat, CUPS with the print queues the tests read. Running it
# twice does no harm.
set -e
cd "$(dirname "$0")"
DB_DIR=001_com/src/main/resources/db
DB_PASSWORD='<DB_PASSWORD>'   # the password com.obdanix.conexao.Conexao holds

need=""
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need="$need mariadb-server mariadb-client"
command -v Xvfb >/dev/null 2>&1 || need="$need xvfb"
command -v socat >/dev/null 2>&1 || need="$need socat"
command -v xdotool >/dev/null 2>&1 || need="$need xdotool"   # tests drive the native file chooser
command -v cupsd >/dev/null 2>&1 || [ -x /usr/sbin/cupsd ] || need="$need cups cups-client cups-bsd"
ldconfig -p | grep -q libgtk-3.so.0 || need="$need libgtk-3-0"
ldconfig -p | grep -q libXtst.so.6 || need="$need libxtst6"
fc-list 2>/dev/null | grep -qi dejavu || need="$need fonts-dejavu-core"
if [ -n "$need" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi

# MariaDB with lower_case_table_names=1 (the SQL writes table names in varying case)
CNF=/etc/mysql/my.cnf
if ! grep -q '^lower_case_table_names *= *1' $CNF 2>/dev/null; then
    printf '\n[mysqld]\nlower_case_table_names = 1\n' >> $CNF
    mysqladmin -uroot shutdown 2>/dev/null || true
    for i in $(seq 1 30); do pgrep -x mariadbd >/dev/null || break; sleep 1; done
fi
if ! mysqladmin -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
    for i in $(seq 1 60); do mysqladmin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi

mysql -uroot <<SQL
CREATE USER IF NOT EXISTS 'metre'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS 'metre'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS 'metre'@'%' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON *.* TO 'metre'@'localhost', 'metre'@'127.0.0.1', 'metre'@'%';
FLUSH PRIVILEGES;
SQL
# (re)load schema and start data when the databases are missing or the files changed
STAMP=/var/lib/mysql/chef-schema.sha
SUM=$(cat $DB_DIR/schema.sql $DB_DIR/data.sql | sha1sum | cut -d' ' -f1)
for db in chef mydata; do
    if [ -z "$(mysql -uroot -N -e "show databases like '$db'")" ] || [ "$(cat $STAMP 2>/dev/null)" != "$SUM" ]; then
        mysql -uroot -e "DROP DATABASE IF EXISTS $db; CREATE DATABASE $db CHARACTER SET utf8mb4"
        mysql -uroot $db < $DB_DIR/schema.sql
        mysql -uroot $db < $DB_DIR/data.sql
    fi
done
echo "$SUM" > $STAMP
# Host names of the web services the code names resolve to loopback, where the stand-in
# stubs/src/main/java/standin/web/ServicosWeb.java answers them (ports 80 and 88, the maps hosts on 443; README)
for h in cep-service.example geo-service.example enderecos.example schemas.example comprovantes.example \
         ip-api.com bot.whatismyipaddress.com www.google.com.br maps.googleapis.com; do
    grep -qE "^127\.0\.0\.1[[:space:]](.*[[:space:]])?$h([[:space:]]|\$)" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done
# CUPS without systemd: cupsd started directly, raw queues named in Impressoras.ini/NFCe.ini by the
# tests. Each job a queue receives stays as its own file in /var/spool/cups (dNNNNN-001, listed by
# "lpstat -W completed -o QUEUE") because PreserveJobFiles is on; the device itself discards.
if ! lpstat -r 2>/dev/null | grep -q 'is running'; then
    mkdir -p /run/cups
    /usr/sbin/cupsd
    for i in $(seq 1 30); do lpstat -r 2>/dev/null | grep -q 'is running' && break; sleep 1; done
fi
cupsctl | grep -q '^PreserveJobFiles=Yes' || cupsctl PreserveJobFiles=Yes
for q in chef-caixa chef-cozinha chef-bar; do
    lpstat -p $q >/dev/null 2>&1 || lpadmin -p $q -E -v file:///dev/null -m raw 2>/dev/null
done
echo "setup: ok"
