package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

/**
 * Shows how the map looks at the chosen download scale: the example tile for that scale from the
 * unpacked example images (a file named after the scale, in the folder of the map's reference
 * system or in the examples folder itself).
 */
public class OfflineMapTilePreview extends AppCompatImageView {

	public OfflineMapTilePreview(Context context) {
		super(context);
	}

	public OfflineMapTilePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OfflineMapTilePreview(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setTiles(File examplesDir, int scale, int srid) {
		File tile = findTile(new File(examplesDir, String.valueOf(srid)), scale);
		if (tile == null) {
			tile = findTile(examplesDir, scale);
		}
		if (tile == null) {
			setImageDrawable(null);
		} else {
			setImageBitmap(BitmapFactory.decodeFile(tile.getAbsolutePath()));
		}
	}

	private static File findTile(File dir, int scale) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				if (file.isFile() && (dot > 0 ? name.substring(0, dot) : name).equals(String.valueOf(scale))) {
					return file;
				}
			}
		}
		return null;
	}
}
