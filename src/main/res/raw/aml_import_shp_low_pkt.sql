-- low_pkt.shp of the forest data package -> table low_pkt
DROP TABLE IF EXISTS low_pkt_t;
CREATE VIRTUAL TABLE low_pkt_t USING VirtualShape('${path}/low_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS low_pkt AS SELECT NULL AS PK_UID, * FROM low_pkt_t WHERE 0;
INSERT INTO low_pkt SELECT NULL, * FROM low_pkt_t;
DROP TABLE low_pkt_t;
UPDATE low_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('low_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM low_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('low_pkt', 'Geometry');
SELECT RecoverSpatialIndex('low_pkt', 'Geometry');
