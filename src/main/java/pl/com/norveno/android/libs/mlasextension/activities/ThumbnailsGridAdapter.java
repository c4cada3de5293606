/*
 * Feeds a grid of thumbnails for media files held in one directory. The adapter keeps only file
 * names. getView joins each name with the media directory and hands the file and an ImageView to
 * an AsyncThumbnailsLoader created once per adapter for the given multimedia type. updateFiles
 * replaces the whole name list and tells the grid to redraw.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.multimedia.views.AsyncThumbnailsLoader;
import pl.com.norveno.android.libs.multimedia.MultimediaType;

public class ThumbnailsGridAdapter extends BaseAdapter {

    private AsyncThumbnailsLoader thumbnailsLoader;
    private Context context;
    private List<String> fileNames;
    private File mediaDir;
    private MultimediaType multimediaType;

    public ThumbnailsGridAdapter(Context context, File mediaDir, MultimediaType multimediaType) {
        this.context = context;
        this.mediaDir = mediaDir;
        this.multimediaType = multimediaType;
        // The adapter owns this list; updateFiles copies names into it, so later changes to the
        // caller's list do not affect the grid.
        fileNames = new ArrayList<String>();
        thumbnailsLoader = new AsyncThumbnailsLoader(context, multimediaType);
    }

    public void updateFiles(List<String> fileNames) {
        this.fileNames.clear();
        this.fileNames.addAll(fileNames);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public Object getItem(int position) {
        return fileNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart; only positions in the name list
        // can.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Recycled cells are reused as they are. New cells fill the grid cell in both directions
        // through AbsListView layout params.
        if (convertView == null) {
            imageView = new ImageView(context);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
        } else {
            imageView = (ImageView) convertView;
        }
        String fileName = fileNames.get(position);
        File file = new File(mediaDir, fileName);
        loadBitmap(file.getPath(), imageView);
        return imageView;
    }

    /**
     * Wraps the given path in a File and passes it with the target view to the shared thumbnail
     * loader.
     */
    public void loadBitmap(String resId, ImageView imageView) {
        thumbnailsLoader.loadThumbnail(new File(resId), imageView);
    }

}
