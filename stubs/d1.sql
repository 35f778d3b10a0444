CREATE TABLE deployments (id INTEGER PRIMARY KEY, site TEXT NOT NULL, status TEXT NOT NULL);
INSERT INTO deployments (site, status) VALUES ('forge-site', 'success'), ('forge-site', 'failure'), ('forge-docs', 'success');
CREATE TABLE "release ""notes""" (version TEXT, summary TEXT);
INSERT INTO "release ""notes""" VALUES ('0.1.0', 'First release'), ('0.1.1', 'Bridge fixes');
