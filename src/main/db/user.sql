-- User database: what the user keeps on the device (favourites, my schedule, map choices, waypoints).
CREATE TABLE Favorites (_id INTEGER PRIMARY KEY, ItemId INTEGER UNIQUE, Url TEXT UNIQUE, Name TEXT);
CREATE TABLE MySchedule (EventId INTEGER PRIMARY KEY);
CREATE TABLE PoiVisibility (ItemId INTEGER, Visible TEXT);
CREATE TABLE TrailVisibility (ItemId INTEGER, Visible TEXT);
CREATE TABLE Waypoints (ID INTEGER PRIMARY KEY, Name TEXT, Latitude INTEGER, Longitude INTEGER, Altitude REAL, Date INTEGER, Notes TEXT, Type INTEGER, Category INTEGER, PrimaryPhotoId INTEGER, Visible TEXT, isPOI TEXT, isPhoto TEXT);
CREATE TABLE WayPointType (ID INTEGER PRIMARY KEY, Name TEXT, AddIconPath TEXT, WayPointIconPath TEXT);
INSERT INTO WayPointType (ID) VALUES (0);
CREATE TABLE WaypointCategory (ID INTEGER PRIMARY KEY, Name TEXT);
CREATE TABLE GPSPhotos (ID INTEGER PRIMARY KEY, ItemID INTEGER, PhotoPath TEXT);
PRAGMA user_version = 1;
