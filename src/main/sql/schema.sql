-- The tables of one hub's database, with the columns that the code reads or writes.

-- users of the sign-in stand-in
CREATE TABLE IF NOT EXISTS Dcuser (
  USERID VARCHAR(64) NOT NULL PRIMARY KEY,
  NAME VARCHAR(128),
  RIGHTS VARCHAR(64)
);

-- studies
CREATE TABLE IF NOT EXISTS Dcstudy (
  STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  ACCNO VARCHAR(16)
);

-- the objects (images, non-image objects, reports) of the studies, one row per file
CREATE TABLE IF NOT EXISTS Dcobject (
  STYIUID VARCHAR(64) NOT NULL,
  FNAME VARCHAR(128) NOT NULL,
  SERIUID VARCHAR(64),
  SERNUMBER INT,
  SERDESCR VARCHAR(64),
  SERDATE CHAR(8),
  SERTIME CHAR(6),
  SOPCLUID VARCHAR(64),
  IMNUMBER INT,
  IROWS INT DEFAULT 0,
  ICOLUMNS INT DEFAULT 0,
  NOOFFRAMES INT DEFAULT 1,
  PRIMARY KEY (STYIUID, FNAME)
);
