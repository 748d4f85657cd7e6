-- The users table that UserAuthenticator reads: clearance is compared with the required level.
CREATE TABLE IF NOT EXISTS users (
  username VARCHAR(64) NOT NULL PRIMARY KEY,
  clearance INT NOT NULL,
  station VARCHAR(32)
);
