/*
 * Computes each project's size on disk in the background and shows it in a TextView, with a
 * spinning drawable while the work runs. The running task is remembered through a LoadingDrawable
 * set as the view's left compound drawable. That link lets a recycled view find and cancel a task
 * for another project, and lets a finishing task confirm that the view still belongs to it. The
 * result is written both to the view and to the ProjectItem.
 */
package pl.com.norveno.android.libs.mapdata.projects;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import pl.com.norveno.android.libs.R;

public class ProjectSizeAsyncLoader {

    private Resources resources;
    private final int loadingSize;

    public ProjectSizeAsyncLoader(Context context){
        resources = context.getResources();
        // Converts 12 dp to pixels for the spinner bounds; for example, density 2.0 gives 24 px.
        loadingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.getDisplayMetrics());
    }

    public void calculateProjectSize(ProjectItem project, TextView view){
        // Does nothing when this view already has a task running for the same directory.
        if (cancelPotentialLoading(project.projectDir, view)) {
            ProjectSizeLoaderTask task = new ProjectSizeLoaderTask(project, view);
            LoadingDrawable loadingDrawable = new LoadingDrawable(resources, task);
            loadingDrawable.setBounds(0, 0, loadingSize, loadingSize);
            // Layer 0 is the rotation drawable resource, and this cast requires it to implement
            // Animatable.
            Animatable animatable = (Animatable) loadingDrawable.getDrawable(0);
            view.setCompoundDrawables(loadingDrawable, null, null, null);
            animatable.start();
            view.setText(R.string.project_size_calculating_description);
            task.execute(project.projectDir);
        }
    }

    /**
     * Returns true if the loading in progress on this text view has been canceled or if there was
     * no loading in progress.
     * Returns false if the loading in progress deals with the same project directory. The loading
     * is not stopped in that case.
     */
    private boolean cancelPotentialLoading(File filePath, TextView textView) {
        ProjectSizeLoaderTask projectSizeLoaderTask = getProjectSizeLoaderTask(textView);

        if (projectSizeLoaderTask != null) {
            // filePath is set only once doInBackground starts, so a task that has not started yet
            // is cancelled even when it targets the same directory.
            File projectPath = projectSizeLoaderTask.filePath;
            if ((projectPath == null) || (!(projectPath.getAbsolutePath().equals(filePath.getAbsolutePath())))) {
                projectSizeLoaderTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private ProjectSizeLoaderTask getProjectSizeLoaderTask(TextView textView) {
        if (textView != null) {
            // Index 0 is the left compound drawable, where calculateProjectSize places the
            // LoadingDrawable.
            Drawable textViewDrawable = textView.getCompoundDrawables()[0];
            if (textViewDrawable instanceof  LoadingDrawable) {
                LoadingDrawable loadingDrawable = (LoadingDrawable) textViewDrawable;
                return loadingDrawable.getProjectSizeLoaderTask();
            }
        }
        return null;
    }

    class ProjectSizeLoaderTask extends AsyncTask<File, Void, String> {
        /**
         * Weak references, so a pending task does not keep a recycled view or a discarded item
         * reachable.
         */
        private final WeakReference<ProjectItem> weakProjectItem;
        private final WeakReference<TextView> weakTextView;
        private File filePath;

        public ProjectSizeLoaderTask(ProjectItem item, TextView text) {
            weakTextView = new WeakReference<TextView>(text);
            weakProjectItem = new WeakReference<ProjectItem>(item);
        }

        @Override
        protected String doInBackground(File... params) {
            filePath = params[0];
            long projectSizeBytes = 0l;
            // Uses the archive file list, so the size covers required files, rasters and top-level
            // multimedia files. File.length gives 0 for a required file that is missing.
            LinkedHashMap<File, String> files = ProjectHelper.prepareListOfProjectFilesToZip(resources, filePath);
            List<File> filesList = new ArrayList<File>(files.keySet());

            for (File file : filesList) {
                projectSizeBytes += file.length();
            }
            return StorageHelper.bytesToHumanReadable(projectSizeBytes);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isCancelled()) {
                result = null;
            }

            if (weakTextView != null && weakProjectItem != null) {
                TextView textView = weakTextView.get();
                ProjectItem projectItem = weakProjectItem.get();

                // A cleared view reference yields null here, so the identity check below fails and
                // nothing is updated.
                ProjectSizeLoaderTask projectSizeLoaderTask = getProjectSizeLoaderTask(textView);
                // Update the view only if this task is still associated with it
                if (this == projectSizeLoaderTask && projectItem != null) {
                    textView.setText(result);
                    textView.setCompoundDrawables(null, null, null, null);
                    projectItem.setProjectSize(result);
                }
            }
        }
    }


    static class LoadingDrawable extends LayerDrawable {
        private final WeakReference<ProjectSizeLoaderTask> projectSizeLoaderTaskReference;

        public LoadingDrawable(Resources res, ProjectSizeLoaderTask projectSizeLoaderTask) {
            super(new Drawable[]{
                    res.getDrawable(R.drawable.rotation_drawable)
            });
            // Held weakly, so once the task is collected this drawable reports no task and the
            // view counts as idle.
            projectSizeLoaderTaskReference = new WeakReference<ProjectSizeLoaderTask>(projectSizeLoaderTask);
        }

        public ProjectSizeLoaderTask getProjectSizeLoaderTask() {
            return projectSizeLoaderTaskReference.get();
        }
    }
}
