package pl.com.norveno.android.mapview.maptools;

import java.util.Comparator;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Sorting for tiles from center to borders :)<br>
 * <br>
 * Center is set by {@link #setCenter(TileUrl)}
 */
public class SpiralTileComparator implements Comparator<TileUrl> {
	private static final int EQUAL = 0;
	private static final int LESS_THAN = -1;
	private static final int MORE_THAN = 1;
	private int halfX;
	private int halfY;

	/**
	 * @param center
	 *            ustaienie zeby wykonywać bezposrednie porownanie:<br>
	 *            {@link #compare(TileUrl, TileUrl)}
	 */
	public void setCenter(TileUrl center) {
		// A null centre measures distance from tile (0, 0).
		if (center == null) {
			halfX = halfY = 0;
		} else {
			halfX = center.getTileX();
			halfY = center.getTileY();
		}
	}

	/**
	 * <ul>
	 * <li>bezposrednie porownanie dwoch obiektow.<br>
	 * oparte na Manhattan Distance gdzie stala to zawsze JEDEN<br>
	 * czyli jedno przesuniecie na mapie / jedna kratka w plytach
	 * <li>odległość o jeden<br>
	 * <code>Tile(x,y) <-> someTile(x - 1, y)</code><br>
	 * <code>Tile(x,y) <-> Tile(x + 1, y)</code>
	 * <li>odległość o dwa<br>
	 * <code>Tile(x,y) <-> someTile(x + 1, y + 1)</code><br>
	 * <code>Tile(x,y) <-> someTile(x - 2, y)</code> ...
	 * </ul>
	 * User MUST <b>run</b> before<br>
	 * <code>{@link #setCenter(TileUrl)}</code>
	 */
	@Override
	public int compare(TileUrl t1, TileUrl t2) {
		// Manhattan distance from the centre: tile (x+1, y+1) is 2, so it sorts after (x-1, y),
		// which is 1.
		int t1xx = Math.abs(t1.getTileX() - halfX);
		int t1yy = Math.abs(t1.getTileY() - halfY);
		int t2xx = Math.abs(t2.getTileX() - halfX);
		int t2yy = Math.abs(t2.getTileY() - halfY);

		int d1 = t1xx + t1yy;
		int d2 = t2xx + t2yy;

		// Tiles at the same distance compare equal, so their order depends on the sort algorithm.
		if (d1 < d2)
			return LESS_THAN;
		else if (d1 > d2)
			return MORE_THAN;
		else
			return EQUAL;
	}
}
