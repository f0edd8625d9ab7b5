#!/bin/bash
# splitstudy.sh <study>: splits the study into the new studies that Splitter.rmiSplitStudy wrote
# as $TMP/<study>_list_<j> (ACCNO=..., COPY_REPORTS=true|false, then one object file name a line).
# Each list becomes a new study with a new UID and its accession number: the listed objects' rows
# and files move to it, and the study's reports are copied to it when COPY_REPORTS=true. Copied
# reports leave the old study; the old study goes when no object is left in it. At the end the
# system lock of the study is released.
# The hub's settings come from settings.sh.

PATH=/usr/bin:/bin
STUDY="$1"

. "$(dirname "$0")/settings.sh"

# releases the system's lock of the study ($TMP/locks/r_<source study>.lock) and ends
finish() {
  LOCK="$TMP/locks/r_$SDB.lock"
  if [ -n "$SDB" ] && grep -qx 'userid=#SYSTEM#' "$LOCK" 2>/dev/null; then
    rm -f "$LOCK"
  fi
  log "$1"
  exit $2
}

if [ -z "$STUDY" ] || [ "$STUDY" != "$(basename -- "$STUDY")" ]; then
  log "invalid study: $STUDY"
  exit 1
fi
S=$(q "$STUDY")
SDB=$(sql "SELECT IFNULL(NULLIF(SRCSTUDY, ''), STYIUID) FROM Dcstudy WHERE STYIUID=$S") || finish "study $STUDY: database not reachable" 1
[ -n "$SDB" ] || finish "study $STUDY: unknown" 1

COPIED=no
for LIST in "$TMP/${STUDY}_list_"*; do
  [ -f "$LIST" ] || finish "study $STUDY: no split lists" 1
  ACCNO=$(sed -n 's/^ACCNO=//p' "$LIST")
  COPY=$(sed -n 's/^COPY_REPORTS=//p' "$LIST")
  NEW=$(sql "SELECT CONCAT('2.25.', CAST(CONV(SUBSTR(h, 1, 16), 16, 10) AS DECIMAL(40)) * 18446744073709551616 + CAST(CONV(SUBSTR(h, 17), 16, 10) AS DECIMAL(40))) FROM (SELECT REPLACE(UUID(), '-', '') h) u")
  [ -n "$NEW" ] || finish "study $STUDY: no new UID" 1
  N=$(q "$NEW")

  # the new study: the old one's row with the new UID and accession number, its storestate
  CMDS="CREATE TEMPORARY TABLE s SELECT * FROM Dcstudy WHERE STYIUID=$S;
UPDATE s SET SRCSTUDY=IF(SRCSTUDY=STYIUID, $N, SRCSTUDY), STYIUID=$N, ACCNO=$(q "$ACCNO");
INSERT INTO Dcstudy SELECT * FROM s;"
  mkdir -p "$DATA/$NEW/.info" || finish "study $STUDY: $DATA/$NEW not made" 1
  cp -p "$DATA/$STUDY/.info/storestate.rec" "$DATA/$NEW/.info/" 2>/dev/null

  # the listed objects move, the reports are copied
  while IFS= read -r F; do
    [ -n "$F" ] && CMDS="$CMDS
UPDATE Dcobject SET STYIUID=$N WHERE STYIUID=$S AND FNAME=$(q "$F");"
  done < <(tail -n +3 "$LIST")
  if [ "$COPY" = "true" ]; then
    COPIED=yes
    CMDS="$CMDS
CREATE TEMPORARY TABLE r SELECT * FROM Dcobject WHERE STYIUID=$S AND $REPORTS;
UPDATE r SET STYIUID=$N;
INSERT INTO Dcobject SELECT * FROM r;"
  fi
  sql "START TRANSACTION; $CMDS COMMIT;" || finish "study $STUDY: new study $NEW ($ACCNO) not stored" 1

  # and so do their files
  while IFS= read -r F; do
    [ -n "$F" ] && { mv -f -- "$DATA/$STUDY/$F" "$DATA/$NEW/" || log "study $STUDY: file $F not moved"; }
  done < <(tail -n +3 "$LIST")
  if [ "$COPY" = "true" ]; then
    sql "SELECT FNAME FROM Dcobject WHERE STYIUID=$S AND $REPORTS" | while IFS= read -r F; do
      cp -p -- "$DATA/$STUDY/$F" "$DATA/$NEW/" || log "study $STUDY: report $F not copied"
    done
  fi
  log "study $STUDY: new study $NEW, accession number $ACCNO, objects $(($(wc -l < "$LIST") - 2)), reports copied: $COPY"
  rm -f "$LIST"
done

# what was copied leaves the old study; an empty old study goes
if [ "$COPIED" = "yes" ]; then
  sql "SELECT FNAME FROM Dcobject WHERE STYIUID=$S AND $REPORTS" | while IFS= read -r F; do
    rm -f -- "$DATA/$STUDY/$F"
  done
  sql "DELETE FROM Dcobject WHERE STYIUID=$S AND $REPORTS"
fi
if [ "$(sql "SELECT COUNT(*) FROM Dcobject WHERE STYIUID=$S")" = "0" ]; then
  sql "DELETE FROM Dcstudy WHERE STYIUID=$S" && rm -rf -- "$DATA/$STUDY"
  log "study $STUDY: removed, all its objects are split"
fi
rm -f "$TMP/split.${STUDY}_"*

finish "study $STUDY: split" 0
