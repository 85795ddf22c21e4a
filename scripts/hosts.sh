#!/bin/bash
# Installs what is missing (Debian's packages) and starts on loopback the hosts the program and its
# tests use: MariaDB (databases zgfw and zgfw_test), an FTP server over files/ whose folder is also
# served over HTTP (Globals.AppFileDomain), and LibreOffice headless on 127.0.0.1:8100.
# It can be run again without harm: what runs already is left as it is.
set -e
cd "$(dirname "$0")/.."
ROOT=$PWD
LOG=$ROOT/target/hosts
mkdir -p "$LOG" files

up() { (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_port() { for i in $(seq 1 60); do up $1 && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }

need=()
command -v mysqld >/dev/null || need+=(mariadb-server)
/usr/bin/python3 -c "import pyftpdlib" 2>/dev/null || need+=(python3-pyftpdlib)
command -v soffice >/dev/null || need+=(libreoffice-writer-nogui)
[ -f /usr/share/java/libreoffice.jar ] || need+=(liblibreoffice-java)
# a CJK font, so that the printed PDF shows Chinese
[ -d /usr/share/fonts/truetype/wqy ] || need+=(fonts-wqy-zenhei)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
# Debian's jodconverter 2.2.2 (the package itself asks for the whole office suite; only its jar is needed)
if [ ! -f /usr/share/java/jodconverter.jar ]; then
  DEB=$(mktemp -d)
  (cd "$DEB" && (apt-get download libjodconverter-java || (apt-get update -qq && apt-get download libjodconverter-java)) >/dev/null && dpkg -x libjodconverter-java_*.deb /)
  rm -rf "$DEB"
fi

# MariaDB, with table names case-insensitive
if [ ! -f /etc/mysql/mariadb.conf.d/90-zgfw.cnf ]; then
  printf '[mysqld]\nlower_case_table_names=1\nbind-address=127.0.0.1\n' > /etc/mysql/mariadb.conf.d/90-zgfw.cnf
  service mariadb stop >/dev/null 2>&1 || true
fi
if ! up 3306; then
  service mariadb start >/dev/null 2>&1 || (mkdir -p /run/mysqld && chown mysql /run/mysqld && setsid mysqld_safe > "$LOG/mysqld.log" 2>&1 &)
  wait_port 3306
fi
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS zgfw DEFAULT CHARSET utf8mb4;
CREATE DATABASE IF NOT EXISTS zgfw_test DEFAULT CHARSET utf8mb4;
CREATE USER IF NOT EXISTS 'zgfw'@'localhost' IDENTIFIED BY 'zgfw';
CREATE USER IF NOT EXISTS 'zgfw'@'127.0.0.1' IDENTIFIED BY 'zgfw';
GRANT ALL ON zgfw.* TO 'zgfw'@'localhost';
GRANT ALL ON zgfw.* TO 'zgfw'@'127.0.0.1';
GRANT ALL ON zgfw_test.* TO 'zgfw'@'localhost';
GRANT ALL ON zgfw_test.* TO 'zgfw'@'127.0.0.1';
SQL

# FTP on 2121 and the same folder over HTTP on 8081
up 2121 || setsid /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -d "$ROOT/files" -u zgfw -P zgfw -w > "$LOG/ftp.log" 2>&1 < /dev/null &
up 8081 || setsid /usr/bin/python3 -m http.server 8081 --bind 127.0.0.1 -d "$ROOT/files" > "$LOG/http.log" 2>&1 < /dev/null &

# LibreOffice headless for the docx to PDF conversion
if ! up 8100; then
  mkdir -p "$LOG/office"
  HOME="$LOG/office" setsid soffice --headless --invisible --nologo --norestore --nodefault \
    "--accept=socket,host=127.0.0.1,port=8100;urp;" > "$LOG/office.log" 2>&1 < /dev/null &
fi
wait_port 2121; wait_port 8081; wait_port 8100
echo "hosts up: mariadb 3306, ftp 2121, http 8081, office 8100"
