-- ol_pkt.shp of the forest data package -> table ol_pkt
DROP TABLE IF EXISTS ol_pkt_t;
CREATE VIRTUAL TABLE ol_pkt_t USING VirtualShape('${path}/ol_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ol_pkt AS SELECT NULL AS PK_UID, * FROM ol_pkt_t WHERE 0;
INSERT INTO ol_pkt SELECT NULL, * FROM ol_pkt_t;
DROP TABLE ol_pkt_t;
UPDATE ol_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('ol_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM ol_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('ol_pkt', 'Geometry');
SELECT RecoverSpatialIndex('ol_pkt', 'Geometry');
