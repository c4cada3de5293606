/*
 * Supplies thumbnail views for the row's horizontal list from its own copy of the file list. When
 * the row is not read-only, position 0 shows the add icon whatever its File holds, and every other
 * position asks an AsyncThumbnailsLoader to fill the row's ImageView. setFiles swaps the list and
 * the mode together and then redraws.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.multimedia.MultimediaType;

public class MultimediaThumbnailsAdapter extends BaseAdapter {

    private boolean readOnly;
    private ArrayList<File> files;
    private LayoutInflater inflater;

    private MultimediaType fileType;
	private AsyncThumbnailsLoader thumbnailsLoader;
 

    public MultimediaThumbnailsAdapter(Context context, boolean readOnly, MultimediaType fileType) {
        thumbnailsLoader = new AsyncThumbnailsLoader(context, fileType);

        this.readOnly = readOnly;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fileType = fileType;

        files = new ArrayList<File>();

    }

    /**
     * Replaces the list with a copy, with null becoming empty, so later changes to the caller's
     * list do not reach the adapter.
     */
    public void setFiles(List<File> newFiles, boolean readOnly) {
        this.readOnly = readOnly;
        files.clear();
        if (newFiles != null) {
            files = new ArrayList<File>(newFiles);
        } else {
            files = new ArrayList<File>();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * Items are null and ids are 0, so listeners must work from positions.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View row = convertView;
        // A newly inflated row keeps a ViewHolder in its tag, so a recycled row skips
        // findViewById.
        if (row == null) {

            holder = new ViewHolder();
            row = inflater.inflate(R.layout.photo_item, null);
            holder.imageView = row.findViewById(R.id.image_item_imageView);
            row.setTag(holder);
        }

        else {
            holder = (ViewHolder) row.getTag();
        }

        // +Add
        if (position == 0 && !readOnly) {
            holder.imageView.setImageResource(R.drawable.content_new_dark);

        } else {
            // Loading goes through the loader, which was created with this adapter's file type.
            thumbnailsLoader.loadThumbnail(files.get(position), holder.imageView);
        }


        return row;
    }

    

   
    /**
     * Caches the thumbnail ImageView of one inflated row.
     */
    private class ViewHolder {
        public ImageView imageView;
    }
}
