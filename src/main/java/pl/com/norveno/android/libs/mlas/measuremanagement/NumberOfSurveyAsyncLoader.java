/*
 * Shows the number of survey layers of a project in a TextView, counting them on a background
 * thread. calculateProjectSize sets an animated LoadingDrawable as the view's left compound
 * drawable, and that drawable holds a weak reference to its ProjectSizeLoaderTask, so the view
 * itself records which task owns it. Before starting, a task already bound to the view for a
 * different folder is cancelled, while a task for the same folder keeps running and no new one
 * starts. A finished task updates the text and the project item only if the view still points to
 * it.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.tmp.ProjectItem;

public class NumberOfSurveyAsyncLoader {

  private Context contex;
  private final int loadingSize;

  public NumberOfSurveyAsyncLoader(Context context) {
    this.contex = context;
    // 12 dp is converted to pixels for the current density and truncated, so a density of 2.0
    // gives 24 px, used as the loading icon's width and height.
    this.loadingSize = (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, contex.getResources().getDisplayMetrics());
  }

  public void calculateProjectSize(ProjectItem projectItem, TextView textView) {

    // A false result means the same folder is already being counted for this view, so nothing is
    // restarted.
    if (cancelPotentialLoading(projectItem.projectDir, textView)) {

      ProjectSizeLoaderTask loaderTask = new ProjectSizeLoaderTask(contex,
          projectItem, textView);
      LoadingDrawable downloadedDrawable = new LoadingDrawable(this.contex.getResources(),
          loaderTask);
      // Drawables given to setCompoundDrawables must already have bounds, or they are not drawn.
      downloadedDrawable.setBounds(0, 0, this.loadingSize, this.loadingSize);
      // Layer 0 is the rotation drawable supplied in the LoadingDrawable constructor, and this
      // cast expects it to implement Animatable.
      Animatable loadingAnimation = (Animatable) downloadedDrawable.getDrawable(0);
      textView.setCompoundDrawables(downloadedDrawable, null, null, null);
      loadingAnimation.start();
      textView.setText(R.string.project_size_calculating_description);
      // The folder passed here reaches doInBackground, which stores it in filePath for later
      // comparisons.
      loaderTask.execute(projectItem.projectDir);
    }
  }

  /**
   * Returns true if the current loading has been canceled or if there was no loading in progress
   * on this text view. Returns false if the loading in progress deals with the same project
   * directory. The loading is not stopped in that case.
   */
  private boolean cancelPotentialLoading(File projectDir, TextView textView) {
    final ProjectSizeLoaderTask projectSizeLoaderTask = getProjectSizeLoaderTask(textView);

    if (projectSizeLoaderTask != null) {
      // filePath is set only once doInBackground runs, so a task that has not started yet has null
      // here and is cancelled.
      final File bitmapUrl = projectSizeLoaderTask.filePath;
      if (bitmapUrl == null || !bitmapUrl.getAbsolutePath().equals(projectDir.getAbsolutePath())) {
        projectSizeLoaderTask.cancel(true);
      } else {
        // The same project directory is already being processed.
        return false;
      }
    }
    return true;
  }

  private ProjectSizeLoaderTask getProjectSizeLoaderTask(TextView textView) {
    if (textView != null) {
      final Drawable drawabels[] = textView.getCompoundDrawables();
      // Index 0 is the left slot, where calculateProjectSize places the loading drawable.
      final Drawable drawable = drawabels[0];
      if (drawable instanceof LoadingDrawable) {
        final LoadingDrawable downloadedDrawable = (LoadingDrawable) drawable;
        return downloadedDrawable.getProjectSizeLoaderTask();
      }
    }
    return null;
  }


  class ProjectSizeLoaderTask extends AsyncTask<File, Void, Integer> {

    /**
     * The weak references let the view and the item be collected while the count runs, and
     * onPostExecute skips the update when they are gone.
     */
    private final WeakReference<ProjectItem> weakProjectItem;
    private final WeakReference<TextView> weakTextView;
    private File filePath;
    private Context context;

    public ProjectSizeLoaderTask(Context ctx, ProjectItem prItem, TextView textView) {
      context = ctx;
      weakTextView = new WeakReference<>(textView);
      weakProjectItem = new WeakReference<>(prItem);
    }

    @Override
    protected Integer doInBackground(File... file) {
      filePath = file[0];
      // -1 remains the result when the query fails, which shows the "no survey layers" text and is
      // stored on the project item.
      Integer size = -1;
      MeasureCopyMetaOpenHelper metaOpenHelper = new MeasureCopyMetaOpenHelper(context,
          new File(filePath, "meta_db.sqlite"));
      metaOpenHelper.getConnectionSource();
      try {
        // Only MapLayer rows whose map_id is null are counted, and that number is shown as the
        // survey layer count.
        size = metaOpenHelper.getDao(MapLayer.class).queryBuilder().where().isNull("map_id")
            .query().size();
      } catch (SQLException e) {
        e.printStackTrace();
      } finally {
        metaOpenHelper.close();
      }
      return size;
    }

    @Override
    protected void onPostExecute(Integer size) {
      // Drop the result if cancelled
      if (isCancelled()) {
        size = null;
      }
      if (weakTextView != null && weakProjectItem != null) {
        final TextView textView = weakTextView.get();
        final ProjectItem prItem = weakProjectItem.get();
        final ProjectSizeLoaderTask bitmapDownloaderTask = getProjectSizeLoaderTask(textView);
        // Update the view only if this task is still associated with it
        if (this == bitmapDownloaderTask && prItem != null) {
          if (size > 0) {
            textView.setText(String.format(Locale.ENGLISH,
                contex.getString(R.string.project_measure_copy_number_of_survey_layers, size)));
          } else {
            textView.setText(R.string.project_measure_copy_no_survey_layers);
          }
          // Clearing the compound drawables also removes the LoadingDrawable, which detaches this
          // task from the view.
          textView.setCompoundDrawables(null, null, null, null);
          prItem.setNumberOfLayers(size);
        }
      }
    }
  }

  /**
   * The view's own drawable carries a link back to its task, and the reference is weak so the
   * drawable does not keep a finished task alive.
   */
  static class LoadingDrawable extends LayerDrawable {

    private final WeakReference<ProjectSizeLoaderTask> projectSizeLoaderTaskReference;

    public LoadingDrawable(Resources res,
        ProjectSizeLoaderTask projectSizeLoaderTask) {
      // It has a single layer, the rotating loading icon.
      super(new Drawable[]{res.getDrawable(R.drawable.rotation_drawable)});
      projectSizeLoaderTaskReference =
          new WeakReference<>(projectSizeLoaderTask);

    }

    public ProjectSizeLoaderTask getProjectSizeLoaderTask() {
      return projectSizeLoaderTaskReference.get();
    }
  }
}
