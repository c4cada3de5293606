/*
 * Fills ImageViews with file thumbnails on a background AsyncTask. loadThumbnail puts a
 * LoadingDrawable placeholder in the view, and the placeholder weakly references the task loading
 * into it. A later call on the same view uses that placeholder to find the running task: it keeps
 * the task if the task is loading the same file and cancels it otherwise. When loading finishes,
 * the task writes to the view only if the view still shows its own placeholder. It then fades in
 * the thumbnail, or a fallback bitmap if there is none. RECORD items skip loading and show a
 * static play icon.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.multimedia.MultimediaType;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;

public class AsyncThumbnailsLoader {

    /**
     * Decides the RECORD shortcut and is passed to MultimediaStorage when a thumbnail is fetched.
     */
    private final MultimediaType multimediaType;
    private Resources resources;
    /**
     * Decoded once in the constructor and shown whenever loading gives no bitmap or the task was
     * cancelled.
     */
    private Bitmap noItemBmp;
    /**
     * The dimension in pixels, truncated to int. It is set as the view's minimum height so rows
     * keep their size while thumbnails load.
     */
    private final int optimalThumbnailSize;

    public AsyncThumbnailsLoader(Context ctx, MultimediaType multimediaType) {
        this.resources = ctx.getResources();
        this.multimediaType = multimediaType;
        this.noItemBmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.no_media_file);
        this.optimalThumbnailSize = (int) ctx.getResources().getDimension(R.dimen.image_thumbnail_size);
    }

    public void loadThumbnail(File file, ImageView imageView) {
        if (file == null) {
            // A null file clears the view, and no task is started.
            imageView.setImageDrawable(null);
            return;
        }
        if (MultimediaType.RECORD.equals(multimediaType)) {//TODO: Refactor this
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.play);
            imageView.setMinimumHeight(optimalThumbnailSize);
            return;
        }

        // A new task starts only when no task is already loading this same file into this view.
        if (cancelPotentialLoading(file, imageView)) {
            final BitmapLoaderTask task = new BitmapLoaderTask(imageView);
            // The placeholder is what links the view to its task, since getBitmapLoaderTask
            // recovers the task from the view's current drawable.
            LoadingDrawable loadingDrawable = new LoadingDrawable(resources, task);

            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageDrawable(loadingDrawable);
            imageView.setMinimumHeight(optimalThumbnailSize);

            task.execute(file);
        }
    }

    /**
     * If a view was last asked for a.jpg and is now asked for b.jpg, the old task's path differs,
     * so it is cancelled and true is returned. Asking for a.jpg again returns false and keeps the
     * running task.
     */
    private boolean cancelPotentialLoading(File filePath, ImageView imageView) {
        final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);

        if (bitmapLoaderTask != null) {
            File bitmapLoaderPath = bitmapLoaderTask.filePath;
            // If bitmapLoaderTask isn't working or if two tasks are loading two different files
            if (bitmapLoaderPath == null || !bitmapLoaderPath.getAbsolutePath().equals(filePath.getAbsolutePath())) {
                bitmapLoaderTask.cancel(true);  // Then we can cancel it
            } else {
                // The same bitmapLoaderTask is still working on loading. No need to interrupt.
                return false;
            }
        }

        // No task is running for this ImageView,
        // so we can start a new one.
        return true;
    }

    /**
     * Returns null for a null view, for any drawable other than a LoadingDrawable (such as a
     * finished thumbnail), or when the weak reference has been cleared.
     */
    private BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof LoadingDrawable) {
                LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
                return loadingDrawable.getBitmapLoaderTask();
            }
        }
        return null;
    }

    /**
     * A missing file gives null, which the task shows as the fallback bitmap.
     */
    private Bitmap loadBitmap(File filePath) {
        if (!filePath.exists()) {
            return null;
        }
        return MultimediaStorage.getInstance().getThumbnail(filePath, multimediaType);
    }

    static class LoadingDrawable extends LayerDrawable {

        /**
         * A weak reference, so the placeholder does not keep a finished task alive.
         */
        private final WeakReference<BitmapLoaderTask> bitmapLoaderTaskReference;

        public LoadingDrawable(Resources resources, BitmapLoaderTask bitmapLoaderTask) {
            super(new Drawable[]{(BitmapDrawable) resources.getDrawable(R.drawable.ic_action_picture)});
            bitmapLoaderTaskReference = new WeakReference<BitmapLoaderTask>(bitmapLoaderTask);
        }

        public BitmapLoaderTask getBitmapLoaderTask() {
            return bitmapLoaderTaskReference.get();
        }
    }

    class BitmapLoaderTask extends AsyncTask<File, Void, Bitmap> {

        /**
         * Stays null until doInBackground runs, so cancelPotentialLoading treats a task that has
         * not started as loading a different file.
         */
        private File filePath;

        private final WeakReference<ImageView> weakImageView;

        public BitmapLoaderTask(ImageView imageView) {
            weakImageView = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(File... params) {
            filePath = params[0];
            return loadBitmap(filePath);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A cancelled result is discarded, so it is handled like a failed load.
            if (isCancelled()) {
                result = null;
            }

            if (weakImageView != null) {
                final ImageView imageView = weakImageView.get();
                final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);

                // The identity check stops a stale task from overwriting a view that now belongs
                // to a newer task. If the view was collected, the lookup returns null and nothing
                // is written.
                if (this == bitmapLoaderTask) {
                    // Starts from a transparent layer so the thumbnail fades in over 200 ms
                    // instead of appearing at once.
                    TransitionDrawable td = new TransitionDrawable((
                            new Drawable[]{
                                    new ColorDrawable(android.R.color.transparent),
                                    new BitmapDrawable(AsyncThumbnailsLoader.this.resources, result == null ? noItemBmp : result)
                            }));

                    imageView.setImageDrawable(td);

                    // The small fallback bitmap is centred, while a real thumbnail is cropped to
                    // fill the view.
                    if (result == null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    td.startTransition(200);
                }
            }
        }

    }
}
