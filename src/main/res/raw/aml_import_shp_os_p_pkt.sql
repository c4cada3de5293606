-- os_p_pkt.shp of the forest data package -> table os_p_pkt
DROP TABLE IF EXISTS os_p_pkt_t;
CREATE VIRTUAL TABLE os_p_pkt_t USING VirtualShape('${path}/os_p_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS os_p_pkt AS SELECT NULL AS PK_UID, * FROM os_p_pkt_t WHERE 0;
INSERT INTO os_p_pkt SELECT NULL, * FROM os_p_pkt_t;
DROP TABLE os_p_pkt_t;
UPDATE os_p_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('os_p_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM os_p_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('os_p_pkt', 'Geometry');
SELECT RecoverSpatialIndex('os_p_pkt', 'Geometry');
