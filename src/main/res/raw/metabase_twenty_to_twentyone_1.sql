INSERT INTO default_style (description, layer_name, name, sld_xml) VALUES ('Raster layer', 'raster', 'default_raster', ?);
