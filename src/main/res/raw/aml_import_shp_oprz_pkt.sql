-- oprz_pkt.shp of the forest data package -> table oprz_pkt
DROP TABLE IF EXISTS oprz_pkt_t;
CREATE VIRTUAL TABLE oprz_pkt_t USING VirtualShape('${path}/oprz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oprz_pkt AS SELECT NULL AS PK_UID, * FROM oprz_pkt_t WHERE 0;
INSERT INTO oprz_pkt SELECT NULL, * FROM oprz_pkt_t;
DROP TABLE oprz_pkt_t;
UPDATE oprz_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('oprz_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM oprz_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('oprz_pkt', 'Geometry');
SELECT RecoverSpatialIndex('oprz_pkt', 'Geometry');
