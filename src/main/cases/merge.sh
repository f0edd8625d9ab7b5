#!/bin/bash
# merge.sh <file>: merges the studies that MergeStudies.rmiMerge wrote into the file
# (Studies=<uid> <uid> ..., PrimaryStudy=<uid>, KeepReports=true|false). The objects of the other
# studies move into the primary study, their rows and their files; their reports go along when
# KeepReports=true and are removed otherwise. The merged studies are removed, their rows and
# folders, and their shortcuts lead to the primary study. At the end the system locks of the
# studies are released.
# The hub's settings come from settings.sh.

PATH=/usr/bin:/bin
PARAMS="$1"

. "$(dirname "$0")/settings.sh"

# releases the system's locks of the studies ($TMP/locks/r_<source study>.lock) and ends
finish() {
  for L in $LOCKS; do
    grep -qx 'userid=#SYSTEM#' "$TMP/locks/$L.lock" 2>/dev/null && rm -f "$TMP/locks/$L.lock"
  done
  rm -f "$PARAMS"
  log "$1"
  exit $2
}

STUDIES=$(sed -n 's/^Studies=//p' "$PARAMS" 2>/dev/null)
PRIMARY=$(sed -n 's/^PrimaryStudy=//p' "$PARAMS" 2>/dev/null)
KEEP=$(sed -n 's/^KeepReports=//p' "$PARAMS" 2>/dev/null)
LOCKS=
for S in $STUDIES; do
  SDB=$(sql "SELECT IFNULL(NULLIF(SRCSTUDY, ''), STYIUID) FROM Dcstudy WHERE STYIUID=$(q "$S")")
  LOCKS="$LOCKS r_${SDB:-$S}"
done

[ -n "$STUDIES" ] || finish "no studies in $PARAMS" 1
for S in $STUDIES; do
  [ "$S" = "$(basename -- "$S")" ] || finish "invalid study: $S" 1
done
case " $STUDIES " in
  *" $PRIMARY "*) ;;
  *) finish "primary study $PRIMARY is not one of $STUDIES" 1 ;;
esac
P=$(q "$PRIMARY")
mkdir -p "$DATA/$PRIMARY" || finish "$DATA/$PRIMARY not made" 1

for S in $STUDIES; do
  [ "$S" = "$PRIMARY" ] && continue
  Q=$(q "$S")
  if [ "$KEEP" != "true" ]; then
    sql "SELECT FNAME FROM Dcobject WHERE STYIUID=$Q AND $REPORTS" | while IFS= read -r F; do
      [ -n "$F" ] && rm -f -- "$DATA/$S/$F"
    done
    sql "DELETE FROM Dcobject WHERE STYIUID=$Q AND $REPORTS" || finish "study $S: reports not removed" 1
  fi
  # a name the primary holds: a free <prefix>.<n> (free in both folders), and the row is renamed
  sql "SELECT FNAME FROM Dcobject WHERE STYIUID=$Q" | while IFS= read -r F; do
    [ -n "$F" ] || continue
    N=$F I=0
    while [ -e "$DATA/$PRIMARY/$N" ] || { [ "$N" != "$F" ] && [ -e "$DATA/$S/$N" ]; }; do I=$((I+1)); N=${F%%.*}.$I; done
    mv -f -- "$DATA/$S/$F" "$DATA/$PRIMARY/$N" || { log "study $S: file $F not moved"; continue; }
    [ "$N" = "$F" ] || sql "UPDATE Dcobject SET FNAME=$(q "$N") WHERE STYIUID=$Q AND FNAME=$(q "$F")" || log "study $S: file $F moved as $N, its row not renamed"
  done
  sql "START TRANSACTION;
UPDATE Dcobject SET STYIUID=$P WHERE STYIUID=$Q;
UPDATE Dcstudy SET SRCSTUDY=$P WHERE SRCSTUDY=$Q;
DELETE FROM Dcstudystate WHERE STYIUID=$Q;
DELETE FROM Dcstudy WHERE STYIUID=$Q;
COMMIT;" || finish "study $S: not merged into $PRIMARY" 1
  rm -rf -- "$DATA/$S"
  log "study $S: merged into $PRIMARY, reports kept: $KEEP"
done

# the operation log (OperLogEntry's table) records the merge
sql "INSERT INTO Dcoperlog (LOGTIME, PRIORITY, LOGLEVEL, ACTION, USER, STUDY, MESSAGE)
VALUES (NOW(), 6, 'STUDY', 'merge', $(q "$LOG_USER"), $P, $(q "merged $STUDIES"))" || log "merge not logged"
finish "studies $STUDIES: merged into $PRIMARY" 0
