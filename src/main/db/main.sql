-- Main content database
PRAGMA user_version = 1;
