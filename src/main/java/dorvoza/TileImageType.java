/*
 * Image formats for raster tiles; PNG is the only constant.
 */
package dorvoza;

/**
 * Image format of raster tiles.
 */
public enum TileImageType {
    PNG
}
