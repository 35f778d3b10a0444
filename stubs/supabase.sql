CREATE TABLE profiles (id INTEGER PRIMARY KEY, username VARCHAR(40) NOT NULL, plan VARCHAR(20));
INSERT INTO profiles VALUES (1, 'ada', 'pro'), (2, 'linus', 'free'), (3, 'grace', 'pro');
CREATE TABLE "audit""log" (id INTEGER PRIMARY KEY, action VARCHAR(40));
INSERT INTO "audit""log" VALUES (1, 'login'), (2, 'export');
CREATE SCHEMA internal;
CREATE TABLE internal.keys (id INTEGER PRIMARY KEY);
