-- od_pkt.shp of the forest data package -> table od_pkt
DROP TABLE IF EXISTS od_pkt_t;
CREATE VIRTUAL TABLE od_pkt_t USING VirtualShape('${path}/od_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS od_pkt AS SELECT NULL AS PK_UID, * FROM od_pkt_t WHERE 0;
INSERT INTO od_pkt SELECT NULL, * FROM od_pkt_t;
DROP TABLE od_pkt_t;
UPDATE od_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('od_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM od_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('od_pkt', 'Geometry');
SELECT RecoverSpatialIndex('od_pkt', 'Geometry');
