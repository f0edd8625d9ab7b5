-- The tables of one hub's database, with the columns that the code reads or writes.

-- users of the sign-in stand-in
CREATE TABLE IF NOT EXISTS Dcuser (
  USERID VARCHAR(64) NOT NULL PRIMARY KEY,
  NAME VARCHAR(128),
  RIGHTS VARCHAR(64)
);

-- the system, as which a hub locks and changes a study that another hub owns
INSERT IGNORE INTO Dcuser (USERID, NAME, RIGHTS) VALUES ('#SYSTEM#', 'System', '1');

-- field metadata: one row per field (a 4-letter colid) and table holding it; DBNAME is the column
-- (a datetime kept as date and time: "date,time"), DBTYPE the column's type (INT, FLOAT, VARCHAR,
-- ...), TYPE the field's type (DA, TM, DA_TM, NUMBER, PN, os; NULL: plain string), IDORDER the
-- place among the table's ID fields (NULL: not an ID field; the first ties the rows to a record)
CREATE TABLE IF NOT EXISTS Dcfields (
  COLID CHAR(4) NOT NULL,
  TBLNAME VARCHAR(64) NOT NULL,
  DBNAME VARCHAR(128) NOT NULL,
  DBTYPE VARCHAR(16),
  TYPE VARCHAR(16),
  IDORDER INT,
  PRIMARY KEY (COLID, TBLNAME)
);

-- the named values of enumeration types (TYPE 'os')
CREATE TABLE IF NOT EXISTS Dctypes (
  TYPE VARCHAR(16) NOT NULL,
  NAME VARCHAR(64) NOT NULL,
  VALUE VARCHAR(64) NOT NULL,
  PRIMARY KEY (TYPE, NAME)
);

-- studies
CREATE TABLE IF NOT EXISTS Dcstudy (
  STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  PNAME VARCHAR(128),
  MODALITY VARCHAR(16),
  PRIORITY INT,
  SRCSTUDY VARCHAR(64),
  ORDERNUM VARCHAR(64),
  MAINST INT DEFAULT 0,
  ACCNO VARCHAR(16),
  PBIRTHDATE CHAR(8),
  STUDYDATE CHAR(8),
  STUDYTIME CHAR(6),
  FOLDER VARCHAR(64)
);

-- DICOM devices (forward targets); DRIVER CDW is a CD writer
CREATE TABLE IF NOT EXISTS Dctarget (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  TYPE VARCHAR(16),
  DRIVER VARCHAR(32),
  AETITLE VARCHAR(16),
  HOST VARCHAR(64),
  PORT INT
);

-- services of the devices: StrP is storage, a forward target
CREATE TABLE IF NOT EXISTS Dcdevserv (
  DEVICE VARCHAR(64) NOT NULL,
  SERVICE VARCHAR(16) NOT NULL,
  PRIMARY KEY (DEVICE, SERVICE)
);

-- the objects of the studies: FNAME is the file in the study's folder; RCVDATE/RCVTIME: when
-- the object arrived
CREATE TABLE IF NOT EXISTS Dcobject (
  STYIUID VARCHAR(64) NOT NULL,
  FNAME VARCHAR(255),
  SOPIUID VARCHAR(64),
  SERNUMBER INT,
  SERDESCR VARCHAR(64),
  SERDATE CHAR(8),
  SERTIME CHAR(6),
  SERIUID VARCHAR(64),
  SOPCLUID VARCHAR(64),
  IMNUMBER INT,
  NOOFFRAMES INT DEFAULT 1,
  IROWS INT DEFAULT 0,
  ICOLUMNS INT DEFAULT 0,
  MODALITY VARCHAR(16),
  LOSSY TINYINT NOT NULL DEFAULT 0,
  RCVDATE CHAR(8) NOT NULL DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
  RCVTIME CHAR(6) NOT NULL DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
  CONVTYPE VARCHAR(16),
  DOCTITLE VARCHAR(64),
  SPSID VARCHAR(16),
  KEY (STYIUID)
);

-- references of holders on a study's entry (STUDYDB) or an object file (OBJECTFILE)
CREATE TABLE IF NOT EXISTS Dcreference (
  REFTYPE VARCHAR(16) NOT NULL,
  REFNAME VARCHAR(255) NOT NULL,
  HOLDER VARCHAR(255) NOT NULL,
  REFCOUNT INT NOT NULL,
  PRIMARY KEY (REFTYPE, REFNAME, HOLDER)
);

-- the operation log, a row per OperLogEntry.log
CREATE TABLE IF NOT EXISTS Dcoperlog (
  LOGID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  LOGTIME DATETIME NOT NULL,
  PRIORITY INT,
  LOGLEVEL VARCHAR(16),
  ACTION VARCHAR(32),
  USER VARCHAR(64),
  STUDY VARCHAR(64),
  PNAME VARCHAR(128),
  MODALITY VARCHAR(16),
  HOST VARCHAR(64),
  FNAME VARCHAR(255),
  PARTIAL VARCHAR(255),
  MESSAGE TEXT,
  ACTIONS_SPECIFICINFO TEXT,
  KEY (LOGTIME)
);

-- the archive copies of the studies: the archive device, its state (ARCSTATE: 0 and up archived,
-- below 0 not yet or failed) and whether the study was deleted from the hub since (yes/no)
CREATE TABLE IF NOT EXISTS Dcarchive (
  STYIUID VARCHAR(64) NOT NULL,
  DEVICE VARCHAR(64) NOT NULL,
  ARCSTATE INT DEFAULT 0,
  STUDYDELETED VARCHAR(3) DEFAULT 'no',
  PRIMARY KEY (STYIUID, DEVICE)
);

-- the times each study entered its states (the state as in MAINST)
CREATE TABLE IF NOT EXISTS Dcstudystate (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  STYIUID VARCHAR(64) NOT NULL,
  STATE INT NOT NULL,
  STATEDATE CHAR(8) NOT NULL,
  STATETIME CHAR(6) NOT NULL
);

INSERT IGNORE INTO Dcfields (COLID, TBLNAME, DBNAME, DBTYPE, TYPE, IDORDER) VALUES
  ('SYUI', 'Dcstudy', 'STYIUID', 'VARCHAR', NULL, 1),
  ('SYUI', 'Dcobject', 'STYIUID', 'VARCHAR', NULL, 1),
  ('SYUI', 'Dcstudystate', 'STYIUID', 'VARCHAR', NULL, 1),
  ('PNAM', 'Dcstudy', 'PNAME', 'VARCHAR', 'PN', NULL),
  ('PBDT', 'Dcstudy', 'PBIRTHDATE', 'CHAR', 'DA', NULL),
  ('STDT', 'Dcstudy', 'STUDYDATE,STUDYTIME', 'CHAR', 'DA_TM', NULL),
  ('MNST', 'Dcstudy', 'MAINST', 'INT', NULL, NULL),
  ('MODA', 'Dcstudy', 'MODALITY', 'VARCHAR', NULL, NULL),
  ('ACCN', 'Dcstudy', 'ACCNO', 'VARCHAR', NULL, NULL),
  ('SOUI', 'Dcobject', 'SOPIUID', 'VARCHAR', NULL, 2),
  ('SRNM', 'Dcobject', 'SERNUMBER', 'INT', NULL, NULL),
  ('SRDS', 'Dcobject', 'SERDESCR', 'VARCHAR', NULL, NULL),
  ('SRDT', 'Dcobject', 'SERDATE', 'CHAR', 'DA', NULL),
  ('SRTM', 'Dcobject', 'SERTIME', 'CHAR', 'TM', NULL),
  ('MODA', 'Dcobject', 'MODALITY', 'VARCHAR', NULL, NULL),
  ('CVTP', 'Dcobject', 'CONVTYPE', 'VARCHAR', NULL, NULL),
  ('DOCT', 'Dcobject', 'DOCTITLE', 'VARCHAR', NULL, NULL),
  ('SPID', 'Dcobject', 'SPSID', 'VARCHAR', NULL, NULL),
  ('SSTA', 'Dcstudystate', 'STATE', 'INT', NULL, NULL),
  ('SSDT', 'Dcstudystate', 'STATEDATE,STATETIME', 'CHAR', 'DA_TM', NULL),
  ('SYUI', 'Dcarchive', 'STYIUID', 'VARCHAR', NULL, 1),
  ('ARDV', 'Dcarchive', 'DEVICE', 'VARCHAR', NULL, NULL),
  ('ARCS', 'Dcarchive', 'ARCSTATE', 'INT', NULL, NULL),
  ('STDE', 'Dcarchive', 'STUDYDELETED', 'VARCHAR', NULL, NULL),
  ('0LID', 'Dcoperlog', 'LOGID', 'INT', NULL, 1),
  ('0LED', 'Dcoperlog', 'LOGTIME', 'DATETIME', 'DA_TM', NULL),
  ('0LAC', 'Dcoperlog', 'ACTION', 'VARCHAR', NULL, NULL),
  ('0LLV', 'Dcoperlog', 'LOGLEVEL', 'VARCHAR', NULL, NULL),
  ('0LUS', 'Dcoperlog', 'USER', 'VARCHAR', NULL, NULL),
  ('0LST', 'Dcoperlog', 'STUDY', 'VARCHAR', NULL, NULL),
  ('0LPN', 'Dcoperlog', 'PNAME', 'VARCHAR', 'PN', NULL),
  ('0LMS', 'Dcoperlog', 'MESSAGE', 'TEXT', NULL, NULL),
  ('0LAI', 'Dcoperlog', 'ACTIONS_SPECIFICINFO', 'TEXT', NULL, NULL);
