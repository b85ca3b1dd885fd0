-- User database
PRAGMA user_version = 1;
