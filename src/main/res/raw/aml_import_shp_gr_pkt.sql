-- gr_pkt.shp of the forest data package -> table gr_pkt
DROP TABLE IF EXISTS gr_pkt_t;
CREATE VIRTUAL TABLE gr_pkt_t USING VirtualShape('${path}/gr_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS gr_pkt AS SELECT NULL AS PK_UID, * FROM gr_pkt_t WHERE 0;
INSERT INTO gr_pkt SELECT NULL, * FROM gr_pkt_t;
DROP TABLE gr_pkt_t;
UPDATE gr_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('gr_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM gr_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('gr_pkt', 'Geometry');
SELECT RecoverSpatialIndex('gr_pkt', 'Geometry');
