-- The tables of one hub's database, with the columns that the code reads or writes.

-- users of the sign-in stand-in
CREATE TABLE IF NOT EXISTS Dcuser (
  USERID VARCHAR(64) NOT NULL PRIMARY KEY,
  NAME VARCHAR(128),
  RIGHTS VARCHAR(64)
);

-- a study's objects; RCVDATE/RCVTIME: when the object arrived
CREATE TABLE IF NOT EXISTS Dcobject (
  STYIUID VARCHAR(64) NOT NULL,
  FNAME VARCHAR(128) NOT NULL,
  MODALITY VARCHAR(16),
  LOSSY TINYINT NOT NULL DEFAULT 0,
  RCVDATE CHAR(8) NOT NULL DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
  RCVTIME CHAR(6) NOT NULL DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
);
