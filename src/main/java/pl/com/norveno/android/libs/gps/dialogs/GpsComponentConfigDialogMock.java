/*
 * Lets the user browse external storage and pick a file, whose absolute path is then saved as the
 * "mockNmeaLogPath" preference in GpsProperties. onCreateDialog builds the list view and opens
 * either the folder of the previously saved path or the storage root. getDir fills the list for
 * one folder and records that folder in pickedDir, which the click listener uses to resolve the
 * tapped name. Tapping "../" or a readable folder calls getDir again, while tapping a file saves
 * its path and dismisses; dismissal is reported to the feedback listener if one was set.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentConfigDialogMock extends AppCompatDialogFragment {
    /**
     * List label for the entry that moves up one level; the click listener compares the tapped
     * text against it exactly.
     */
    private static final String ParentDirString = "../";
    private String pickedDir;
    private GpsComponentConfigDialogFeedback feedback;
    private List<String> items = null;
    /**
     * Top of browsing; "../" is hidden only when the shown path equals this string exactly.
     */
    private String rootDir;
    private ListView listView;

    public GpsComponentConfigDialogMock() {
        rootDir = Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.file_browser, null);
        // Must be assigned before getDir runs, since getDir sets the adapter on it.
        listView = contentView.findViewById(R.id.list);
        listView.setOnItemClickListener(onListItemClick);


        String nmeaLogPathFromConf = getNmeaLogPathFromConf();
        //if a log path is stored in the preferences, start browsing in its directory
        if (!StringUtils.isNullOrEmpty(nmeaLogPathFromConf)) {
            File file = new File(nmeaLogPathFromConf);
            // The parent of the stored file, so browsing starts in the folder that holds the last
            // pick.
            String pastDirPath = file.getParent();
            getDir(pastDirPath);
        } else {
            getDir(rootDir);
        }

        // The neutral button has no listener, so it only closes the dialog, which still runs
        // onDismiss.
        AlertDialog myAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_nmea_file)
                .setView(contentView)
                .setNeutralButton(R.string.cancel, null)
                .create();
        myAlertDialog.setCanceledOnTouchOutside(true);
        return myAlertDialog;
    }
    
    public void setGpsComponentConfigDialogFeedback(GpsComponentConfigDialogFeedback feedback) {
        this.feedback = feedback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is optional and is told before the fragment's own dismissal handling.
        if (feedback != null){
            feedback.onDismissConfigDialog();
        }
        super.onDismiss(dialog);
    }

    private String getNmeaLogPathFromConf(){
        GpsProperties gpsProperties = GpsProperties.getInstance();
        return gpsProperties.getPreference("mockNmeaLogPath");
    }

    private void setNmeaLogPathInConf(String path){
        GpsProperties.getInstance().putPreference("mockNmeaLogPath", path);
    }

    AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
            String item = ((TextView) view).getText().toString();


            // Navigate into the sub-directory
            File file = new File(pickedDir, item);
            if (item.equals(GpsComponentConfigDialogMock.ParentDirString)) {
                String path = new File(pickedDir).getParent();
                // At the filesystem root getParent returns null and the click does nothing.
                if (path != null) {
                    getDir(path);
                }
            }else if (file.isDirectory() && file.canRead()) {
                String path = file.getAbsolutePath();
                getDir(path);
            } else if(!file.isDirectory()){
                setNmeaLogPathInConf(file.getAbsolutePath());
                Toast.makeText(getActivity(), "Wybrano: " + file.getName(), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }
    };

    private void getDir(String dirPath) {
        pickedDir = dirPath;

        // Collator sorts names by the default locale's rules; names it judges equal are kept only
        // once.
        Collection<String> directories = new TreeSet<>(Collator.getInstance());
        Collection<String> files = new TreeSet<>(Collator.getInstance());
        File f = new File(dirPath);
        File[] children = f.listFiles();
        // listFiles() returns null for missing or unreadable directories
        if (children != null) {
            for (File file : children) {
                if (file.isDirectory()) {
                    directories.add(file.getName() + "/");
                } else {
                    files.add(file.getName());
                }
            }
        }

        items = new ArrayList<String>();
        // Folders are listed before files, each group sorted on its own.
        items.addAll(directories);
        items.addAll(files);

        if (!dirPath.equals(rootDir)) {
            // Prepended after sorting so "../" always heads the list, e.g. ["../", "data/",
            // "a.nmea"].
            items.add(0, GpsComponentConfigDialogMock.ParentDirString);
        }

        ArrayAdapter<String> fileList = new ArrayAdapter<String>(getActivity(), R.layout.file_row, items);
        listView.setAdapter(fileList);
    }
}
