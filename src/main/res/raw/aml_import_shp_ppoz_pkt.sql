-- ppoz_pkt.shp of the forest data package -> table ppoz_pkt
DROP TABLE IF EXISTS ppoz_pkt_t;
CREATE VIRTUAL TABLE ppoz_pkt_t USING VirtualShape('${path}/ppoz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ppoz_pkt AS SELECT NULL AS PK_UID, * FROM ppoz_pkt_t WHERE 0;
INSERT INTO ppoz_pkt SELECT NULL, * FROM ppoz_pkt_t;
DROP TABLE ppoz_pkt_t;
UPDATE ppoz_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('ppoz_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM ppoz_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('ppoz_pkt', 'Geometry');
SELECT RecoverSpatialIndex('ppoz_pkt', 'Geometry');
