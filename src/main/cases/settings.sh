# settings.sh, sourced by merge.sh and splitstudy.sh: the hub starts them with only HOME and
# LOG_USER in their environment, so the hub's settings are read as IMEnvBase reads them, from the
# environment of the hub's process (the script's parent), else the defaults of mellevex.env
# (user.dir is the hub's working folder); then the helpers the scripts share.

SCRIPT=$(basename "$0" .sh)
setting() {
  V=$(tr '\0' '\n' < /proc/$PPID/environ | sed -n "s/^$1=//p" | head -n 1)
  echo "${V:-$2}"
}
HUB_HOME=$(setting HUB_HOME "$(readlink /proc/$PPID/cwd)/target/hub")
TMP=$(setting TMP "$HUB_HOME/tmp")
DATA=$(setting DATA "$HUB_HOME/data")
LOG=$(setting LOG "$HUB_HOME/log")
# DB_URL is jdbc:mariadb://host:port/database
DB_URL=$(setting DB_URL "jdbc:mariadb://127.0.0.1:3306/$(setting DB_NAME mellevex)")
DB_HOST=$(echo "$DB_URL" | sed 's#^[^/]*//\([^:/]*\).*#\1#')
DB_PORT=$(echo "$DB_URL" | sed -n 's#^[^/]*//[^:/]*:\([0-9]*\).*#\1#p')
DB_NAME=$(echo "$DB_URL" | sed 's#^[^/]*//[^/]*/\([^?]*\).*#\1#')
DB_USER=$(setting DB_USER root)
export MYSQL_PWD=$(setting DB_PASSWORD "")
REPORTS="SOPCLUID IN ('1.2.826.0.1.3680043.2.93.1.0.1', '1.2.826.0.1.3680043.2.93.1.0.2', '1.2.840.10008.5.1.4.1.1.88.11') AND (IROWS=0 OR ICOLUMNS=0)"

log() {
  mkdir -p "$LOG"
  echo "$(date +%Y%m%d_%H%M%S) $SCRIPT[$$] $LOG_USER: $*" >> "$LOG/$SCRIPT.log"
}

sql() {
  mariadb -h "$DB_HOST" -P "${DB_PORT:-3306}" -u "$DB_USER" -N -B -e "$1" "$DB_NAME"
}

# a value as an SQL string
q() {
  printf "'%s'" "$(printf '%s' "$1" | sed -e 's/\\/\\\\/g' -e "s/'/''/g")"
}

