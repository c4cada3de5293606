INSERT INTO default_style (description, layer_name, name, sld_xml) VALUES ('WMS layer', 'wms', 'default_wms', ?);
