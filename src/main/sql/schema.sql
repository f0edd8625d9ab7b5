-- The tables of one hub's database, with the columns that the code reads or writes.

-- users of the sign-in stand-in
CREATE TABLE IF NOT EXISTS Dcuser (
  USERID VARCHAR(64) NOT NULL PRIMARY KEY,
  NAME VARCHAR(128),
  RIGHTS VARCHAR(64)
);
