-- The tables of the CAS user database that CasUserDao reads (MySQL/MariaDB).
CREATE TABLE personPrefix (
  personPrefix_id INT PRIMARY KEY,
  personPrefix    VARCHAR(16) NOT NULL
);

CREATE TABLE personSuffix (
  personSuffix_id INT PRIMARY KEY,
  personSuffix    VARCHAR(16) NOT NULL
);

CREATE TABLE person (
  person_id     BIGINT PRIMARY KEY,
  prefix        INT REFERENCES personPrefix (personPrefix_id),
  firstname     VARCHAR(64),
  lastname      VARCHAR(64) NOT NULL,
  preferredName VARCHAR(64),
  suffix        INT REFERENCES personSuffix (personSuffix_id)
);

CREATE TABLE phone (
  phone_id      BIGINT AUTO_INCREMENT PRIMARY KEY,
  person_id     BIGINT NOT NULL REFERENCES person (person_id),
  phone         VARCHAR(32) NOT NULL,
  defaultPhone  BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE email (
  email_id      BIGINT AUTO_INCREMENT PRIMARY KEY,
  person_id     BIGINT NOT NULL REFERENCES person (person_id),
  email         VARCHAR(128) NOT NULL,
  defaultEmail  BOOLEAN NOT NULL DEFAULT FALSE
);
