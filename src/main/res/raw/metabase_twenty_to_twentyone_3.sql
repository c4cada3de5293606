ALTER TABLE map_layer DROP COLUMN opacity;
