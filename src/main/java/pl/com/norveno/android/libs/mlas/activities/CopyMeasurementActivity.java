/*
 * Lists the other projects whose EPSG code matches the current project's, and starts a copy task
 * for the project the user taps. An AsyncTask scans the project folders in the background and
 * fills ProjectsAdapter. Rows whose layer count is unknown (-1) ask NumberOfSurveyAsyncLoader to
 * fill in their count text later. ProjectMeasureCopyTask reports back through the
 * MeasureMngTaskFeedback methods. Progress shows a non-cancelable dialog fragment, and the finish
 * callback removes it, sets the result and closes the screen. The copy task survives configuration
 * changes as the retained non-configuration instance, while the project list survives in the saved
 * bundle.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.projects.ProjectHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlas.measuremanagement.NumberOfSurveyAsyncLoader;
import pl.com.norveno.android.libs.mlas.measuremanagement.ProjectMeasureCopyTask;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.tmp.ProjectItem;

/**
 * Activity allowing to copy a measurement layer to another project
 */
public class CopyMeasurementActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements
        AdapterView.OnItemClickListener, MeasureMngTaskFeedback {

    private static final String PROJECTS_LIST_KEY = "projectsListKey";

    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";


    public static final int MEASURE_LAYER_COPY_REQUEST = 8765;

    private ProjectsAdapter projectsAdapter;
    private SimpleDateFormat dateFormat;

    /**
     * The current project scan; null before the first load. onPause cancels it and onResume starts
     * a new scan when it was cancelled.
     */
    private AsyncTask<Integer, Void, List<ProjectItem>> loaderTask = null;
    private NumberOfSurveyAsyncLoader asyncLoader;

    /**
     * The running copy task, handed to the next instance through
     * onRetainCustomNonConfigurationInstance.
     */
    private ProjectMeasureCopyTask copyTask = null;

    /**
     * Non-null only while a progress dialog is attached. onTaskProgressChange uses null as the
     * signal to attach a dialog again.
     */
    private ProgressInfoDialogFragment progressInfoDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so that resource lookups use the locale chosen by
        // LocaleManager.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.dialog_project_title);

        setContentView(R.layout.activity_project_management);

        findViewById(R.id.close).setOnClickListener(onCloseClickListener);
        ((Button) findViewById(R.id.close)).setText(R.string.cancel);

        // The row date pattern follows the device's 24-hour or 12-hour setting.
        if (DateFormat.is24HourFormat(this)) {
            dateFormat = new SimpleDateFormat(getString(R.string.datetime_24h_format));
        } else {
            dateFormat = new SimpleDateFormat(getString(R.string.datetime_12h_format));
        }

        projectsAdapter = new ProjectsAdapter();
        ((ListView) findViewById(R.id.projects_list)).setAdapter(projectsAdapter);
        ((ListView) findViewById(R.id.projects_list)).setOnItemClickListener(this);

        // A saved list is shown as it is, so the folders are not scanned again after rotation.
        if (savedInstanceState != null && savedInstanceState.containsKey(PROJECTS_LIST_KEY)) {
            ArrayList<ProjectItem> savedProjects = savedInstanceState.getParcelableArrayList(PROJECTS_LIST_KEY);
            projectsAdapter.updateItems(savedProjects);
        } else {
            loadProjectsList(null);
        }

        asyncLoader = new NumberOfSurveyAsyncLoader(this);

        // A copy started before a configuration change is reattached, so its progress and finish
        // callbacks reach this live instance.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained != null) {
            copyTask = (ProjectMeasureCopyTask) retained;
            copyTask.updateContext(this, this); //set this activity as progress updater
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return copyTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list is skipped when the scan was cancelled, because it may be partial. For example,
        // when onPause stops a scan, the next onCreate finds no key and scans again.
        if (loaderTask == null || !loaderTask.isCancelled()) {
            outState.putParcelableArrayList(PROJECTS_LIST_KEY, projectsAdapter.getListOfProjects());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts a scan that onPause interrupted.
        if (loaderTask != null && loaderTask.isCancelled()) {
            loadProjectsList(null);
        }

    }


    @Override
    protected void onPause() {
        // Only an unfinished scan is cancelled. Cancelling a finished task would also mark it
        // cancelled, and onResume would then scan again for no reason.
        if (loaderTask != null && !loaderTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            loaderTask.cancel(true);
        }
        super.onPause();
    }

    private void loadProjectsList(String nameFilter) {
        loaderTask = new AsyncTask<Integer, Void, List<ProjectItem>>() {

            @Override
            protected List<ProjectItem> doInBackground(Integer... params) {
                // The EPSG code of the current project, passed in through execute.
                int currentProjectEpsg = params[0];

                List<ProjectItem> items = new ArrayList<ProjectItem>();

                for (File project : ProjectHelper.getAllProjects()) {
                    // Checked once per folder, so a cancel from onPause stops the loop between
                    // projects.
                    if (isCancelled()) {
                        break; //gracefully exit
                    }
                    if (!ProjectHelper.isProjectValid(project))
                        continue; // not a valid project
                    if (!compareEpsg(project, currentProjectEpsg)) {
                        continue; //different EPSG
                    }
                    // The current project is left out by a case-insensitive name match. -1 marks
                    // the layer count as not yet known, which the row binding then loads.
                    if (!AppProperties.getInstance().getCurrentProjectName().equalsIgnoreCase(project.getName()))
                        items.add(new ProjectItem(project.getName(), project, -1, project.lastModified()));
                }

                return items;
            }

            private boolean compareEpsg(File project, int epsgCode) {
                //read project epsg code
                int readedEPSG = EPSGProjectHelper.readProjectEpsg(new File(project, "prj"));
                return (epsgCode == readedEPSG);
            }

            @Override
            protected void onPostExecute(List<ProjectItem> projectItems) {
                // With no matches, the empty frame replaces the list and the adapter keeps its
                // earlier items.
                if (projectItems == null || projectItems.size() == 0) {
                    findViewById(R.id.projects_empty_frame).setVisibility(View.VISIBLE);
                    findViewById(R.id.projects_list).setVisibility(View.GONE);
                } else {
                    projectsAdapter.updateItems(projectItems);
                }
                super.onPostExecute(projectItems);
            }
        }.execute(AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName()));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProjectItem item = projectsAdapter.getProjectItem(position);
        // Counts of 0 and the unknown -1 both lead to this toast, so a row tapped before its count
        // has loaded does not start a copy.
        if (item.getNumberOfLayers() <= 0) {
            Toast.makeText(this, R.string.project_measure_copy_no_survey_layers, Toast.LENGTH_SHORT).show();
            return;
        }
        // The activity is both the context and the feedback receiver. Creating a new task replaces
        // any earlier reference, which is the one retained across recreation.
        copyTask = new ProjectMeasureCopyTask(this, this);
        copyTask.execute(item.name);
    }

    private class ViewHolder {
        ImageView projectIcon;
        TextView nameText;
        TextView layersText;
        TextView dateText;
        /**
         * Kept so a recycled row can remove the watcher from its previous item before binding a
         * new one.
         */
        TextWatcher layersWatcher;
    }

    private class ProjectsAdapter extends BaseAdapter {

        private List<ProjectItem> projectItems = new ArrayList<>();

        public void updateItems(List<ProjectItem> projectItems) {
            // Copies the given list, so later changes to the caller's list do not reach the
            // adapter.
            this.projectItems = new ArrayList<>(projectItems);
            notifyDataSetChanged();
        }

        public ArrayList<ProjectItem> getListOfProjects() {
            // A fresh copy, which is what gets saved in the bundle.
            return new ArrayList<>(projectItems);
        }

        public ProjectItem getProjectItem(int position) {
            // Returns null for a position past the end.
            if (projectItems.isEmpty() || projectItems.size() <= position) {
                return null;
            } else {
                return projectItems.get(position);
            }
        }

        @Override
        public int getCount() {
            return projectItems.size();
        }

        @Override
        public Object getItem(int position) {
            return projectItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ProjectItem item = (ProjectItem) getItem(position);

            final ViewHolder vh;
            View rowView;

            // A new row view is inflated only when there is none to recycle; otherwise the holder
            // is taken from its tag.
            if (convertView == null) {
                vh = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_item_project_with_survey, null);

                vh.projectIcon = rowView.findViewById(R.id.project_item_icon);
                vh.nameText = rowView.findViewById(R.id.project_name);
                vh.layersText = rowView.findViewById(R.id.project_survey);
                vh.projectIcon = rowView.findViewById(R.id.project_item_icon);
                vh.dateText = rowView.findViewById(R.id.project_date);

                rowView.setTag(vh);
            } else {
                rowView = convertView;
                vh = (ViewHolder) rowView.getTag();
            }

            vh.nameText.setText(item.name);

            vh.layersText.setSelected(true);

            // lastModificationTime holds the folder's last-modified time in milliseconds.
            vh.dateText.setText(dateFormat.format(new Date(item.lastModificationTime)));

            // With a count of -1 the loader fills the text asynchronously, and any text change
            // refreshes the list. The previous watcher of a recycled row is removed on every bind.
            if (vh.layersWatcher != null) {
                vh.layersText.removeTextChangedListener(vh.layersWatcher);
                vh.layersWatcher = null;
            }
            if (item.getNumberOfLayers() == -1) {
                vh.layersWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        notifyDataSetChanged();
                    }
                };
                vh.layersText.addTextChangedListener(vh.layersWatcher);
                asyncLoader.calculateProjectSize(item, vh.layersText);
                vh.projectIcon.setImageResource(R.drawable.project_icon);
            } else if (item.getNumberOfLayers() == 0) {
                vh.projectIcon.setImageResource(R.drawable.project_icon);
                vh.layersText.setText(R.string.project_measure_copy_no_survey_layers);
            } else {
                // A positive count shows the number of layers and uses the launcher icon.
                vh.projectIcon.setImageResource(R.drawable.ic_launcher);
                vh.layersText.setText(String.format(Locale.ENGLISH, getString(R.string.project_measure_copy_number_of_survey_layers, item.getNumberOfLayers())));
            }

            return rowView;
        }
    }

    private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Reuses a dialog fragment already registered under the tag, for example after recreation,
     * instead of adding a second one.
     */
    private void showProgressInfoDialog() {
        String tag = ProgressInfoDialogFragment.TAG + "fragment";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            progressInfoDialog = (ProgressInfoDialogFragment) fragment;

        } else {
            progressInfoDialog = new ProgressInfoDialogFragment();
            // Not cancelable, so the user cannot dismiss it while the copy runs.
            progressInfoDialog.setCancelable(false);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(progressInfoDialog, ProgressInfoDialogFragment.TAG + "fragment");
            ft.commit();
        }
    }

    private void dismissProgressInfoDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragment");
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            // commitAllowingStateLoss lets the removal go through even when the activity state has
            // already been saved.
            ft.commitAllowingStateLoss();
        }
        // Reset so that a later progress update attaches a new dialog.
        progressInfoDialog = null;
    }

    @Override
    public void onTaskProgressChange(String progressInfo) {
        if (progressInfoDialog == null) {
            showProgressInfoDialog();
        }
        progressInfoDialog.setProgressInfo(progressInfo);
    }

    @Override
    public void onTaskFinish(MeasureMngTaskTag taskTag, boolean success, String resultInfo) {
        dismissProgressInfoDialog();

        // Both outcomes return RESULT_OK with an empty intent. Success closes the screen at once,
        // while failure closes it after the warning is confirmed.
        Intent result = new Intent();
        setResult(RESULT_OK, result);

        if (success) {
            // The toast is shown only when the task returned text.
            if (!StringUtils.isNullOrEmpty(resultInfo))
                Toast.makeText(this, resultInfo, Toast.LENGTH_SHORT).show();

            finish(); //also save resources
        } else {
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_warning)
                    .setTitle(R.string.warning)
                    .setMessage(resultInfo)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish(); //also save resources
                        }
                    })
                    .show();
        }

    }
}
