/*
 * Edits a list of text values for an attribute in a dialog. New entries are typed in and checked
 * against a maximum length, can be imported in bulk, can be removed one at a time or all together,
 * can be exported to a CSV file that is then offered for sharing, and are handed to a listener
 * when the user saves. The fragment owns mDictionaryList, and DictionaryListViewAdapter reads and
 * changes that same list in place. Every change goes through the adapter's notifyDataSetChanged,
 * which also works out again whether save is enabled. The arguments must carry the maximum length,
 * and a fragment tagged "AttributeEditorDialog" must exist when this fragment attaches.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * One onClick handles the buttons in both inflated layouts, telling them apart by view id.
 */
public class AttributeDictionaryDialog extends AppCompatDialogFragment implements OnClickListener {

    private static final String TAG = AttributeDictionaryDialog.class.getSimpleName();

    private static final String TXT_FILE_EXT = "txt";
    private static final String CSV_FILE_EXT = "csv";

    /**
     * The export file name is the current time formatted with this pattern, so the name contains
     * spaces and colons.
     */
    private static final String SIMPLE_DATE_FORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Keys are shared by the arguments and the saved state; the dictionary flag decides whether
     * saving needs at least one entry.
     */
    public static final String ATTRIBUTE_TYPE_DICTIONARY = "attributesIsDictionary";
    public static final String ATTRIBUTE_LENGTH_KEY = "attributeLengthKey";

    private static final String ATTRIBUTES_DICT_KEY = "attributesDictKey";

    /**
     * Request code handed to the file picker together with the activity; this class has no result
     * handler, so picked values come in through addDictionaryEntryFromFile.
     */
    public static final Integer ATTR_DIC_FILE_RESULT_KEY = 7757;

    private Button mDictEntryAdd;

    private OnAttributeValuesChangeListener mOnAttributeValuesChangeListener;
    /**
     * Null until the first entry, setDictionaryList or a restore; kept sorted by
     * DictionaryValuesComparator after each add or import, and passed by reference to both the
     * export task and the save listener.
     */
    private ArrayList<String> mDictionaryList;

    private EditText mDictEntryValue;
    private ListView mDictionaryListView;
    private DictionaryListViewAdapter mDictionaryListViewAdapter;

    /**
     * Kept so that a second export is not started while one is still pending or running.
     */
    private ExportDictionaryAsyncTask exportAsyncTask;

    private int valueMaxLength;
    private boolean isDictionary = false;

    /**
     * Null until onCreateDialog runs, which is why updateSaveButtonState checks it first.
     */
    private Button saveButton;

    /**
     * Stacks a header with import, export and remove-all icons above the main view, which holds
     * the entry field, the add button, the list and the cancel and save buttons, and wraps both in
     * an AlertDialog.
     */
    @NonNull
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.dialog_attribute_dictionary, null, false);

        // The arguments win over the saved state for both keys; getArguments is dereferenced
        // without a check, so arguments must be set before the dialog is shown.
        if(getArguments().containsKey(ATTRIBUTE_TYPE_DICTIONARY)){
            isDictionary = getArguments().getBoolean(ATTRIBUTE_TYPE_DICTIONARY);
        } else if(savedInstanceState != null && savedInstanceState.containsKey(ATTRIBUTE_TYPE_DICTIONARY)){
            isDictionary = savedInstanceState.getBoolean(ATTRIBUTE_TYPE_DICTIONARY);
        }
        if(getArguments().containsKey(ATTRIBUTE_LENGTH_KEY)){
        	valueMaxLength = getArguments().getInt(ATTRIBUTE_LENGTH_KEY);
        } else if(savedInstanceState != null && savedInstanceState.containsKey(ATTRIBUTE_LENGTH_KEY)){
            valueMaxLength = savedInstanceState.getInt(ATTRIBUTE_LENGTH_KEY);
        } else {
        	// There is no default length, so a dialog created without one fails at once.
        	throw new IllegalStateException("The maximum length of attribute is not provided");
        }
    	mDictEntryValue = view.findViewById(R.id.attribute_dict_entry_add_value);
        mDictEntryValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // With valueMaxLength 5, "abcdef" (6 chars) shows the error and disables add, and
                // "abcde" clears it; mDictEntryAdd is only found below, so this relies on no edit
                // happening before that.
                if (s.toString().length() > valueMaxLength) {
                	mDictEntryValue.setError(String.format(Locale.ENGLISH,
							getString(R.string.layer_editor_attribute_length_too_long), valueMaxLength));
                    mDictEntryAdd.setEnabled(false);
                }
                else {
                    mDictEntryValue.setError(null);
                    mDictEntryAdd.setEnabled(true);
                }
            }
        });
    	mDictEntryAdd = view.findViewById(R.id.attribute_dict_entry_add_button);

        mDictEntryAdd.setOnClickListener(this);
        
        // On re-creation the restored list replaces anything passed earlier to setDictionaryList;
        // on first creation the list set by the caller is kept.
        if(savedInstanceState != null) {
            mDictionaryList = savedInstanceState.getStringArrayList(ATTRIBUTES_DICT_KEY);
        }

        mDictionaryListViewAdapter = new DictionaryListViewAdapter(inflater);

        mDictionaryListView = view.findViewById(R.id.simple_list_view);
        mDictionaryListView.setAdapter(mDictionaryListViewAdapter);

        view.findViewById(R.id.cancel).setOnClickListener(this);

        saveButton = view.findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        updateSaveButtonState();

        View alert_view = inflater.inflate(R.layout.dialog_attribute_dictionary_title, null, false);
        ImageView addValuesFromFileButton = alert_view.findViewById(R.id.add_values_from_file);
        addValuesFromFileButton.setOnClickListener(this);

        ImageView exportValuesToFileButton = alert_view.findViewById(R.id.export_values_to_file);
        exportValuesToFileButton.setOnClickListener(this);

        ImageView removeValuesButton = alert_view.findViewById(R.id.remove_values);
        removeValuesButton.setOnClickListener(this);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(alert_view);
        linearLayout.addView(view);
        builder.setView(linearLayout);

        AlertDialog dialog = builder.create();
        // Touching outside closes the dialog without calling the listener, just like cancel.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Save is enabled when the list has entries or the attribute is not a dictionary; for example,
     * isDictionary true with an empty or null list disables it.
     */
    private void updateSaveButtonState() {
        if (saveButton == null) {
            return;
        }
        if ((mDictionaryList != null && mDictionaryList.size() > 0) || isDictionary == false) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A null list is stored as null and restored as null, which the adapter shows as zero
        // rows.
        savedInstanceState.putStringArrayList(ATTRIBUTES_DICT_KEY, mDictionaryList);
        savedInstanceState.putInt(ATTRIBUTE_LENGTH_KEY, valueMaxLength);
        savedInstanceState.putBoolean(ATTRIBUTE_TYPE_DICTIONARY, isDictionary);

        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * All or nothing: if any entry is longer than valueMaxLength, nothing is added and false is
     * returned. The adapter is created in onCreateDialog, so this must be called after it.
     */
    public boolean addDictionaryEntryFromFile(ArrayList<String> dictionaryList) {
    	for (String entry: dictionaryList) {
    		if (entry.length() > valueMaxLength) {
    			return false;
    		}
    	}
        return mDictionaryListViewAdapter.addDictionaryEntryFromFile(dictionaryList);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.attribute_dict_entry_add_button) {

            // Only empty text and exact, case-sensitive duplicates are rejected here; length is
            // not checked again because the watcher disables the button for values that are too
            // long.
            if (mDictEntryValue.getText().toString().isEmpty() == true) {
                mDictEntryValue.setError(getString(R.string.empty_value_error));
            } else if(mDictionaryList != null && mDictionaryList.contains(mDictEntryValue.getText().toString()) == true) {
                mDictEntryValue.setError(getString(R.string.value_exists_error));
            } else {
                mDictionaryListViewAdapter.addDictionaryEntry(mDictEntryValue.getText().toString());
                // Clearing the text fires the watcher, which re-enables add.
                mDictEntryValue.setText(null);
                mDictEntryValue.setError(null);
            }
        }else if(v.getId() == R.id.cancel){
            dismiss();
        }else if(v.getId() == R.id.save){
            // Hides the keyboard, closes the dialog and then passes the live list, which is null
            // if nothing was ever added or set.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dismiss();
            if(mOnAttributeValuesChangeListener != null) mOnAttributeValuesChangeListener.onAttributeValuesChange(mDictionaryList);
        } else if(v.getId() == R.id.add_values_from_file){
            showFilePickerDialog();
        } else if(v.getId() == R.id.remove_values){
           // Remove-all asks for confirmation first; OK clears the list in place.
           AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
           builder.setTitle(getString(R.string.warning));
           builder.setMessage(getString(R.string.delete_dictionary_values_confirmation));
           builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
           builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDictionaryListViewAdapter.removeAllValues();
                }
            });
           builder.show();
        } else if(v.getId() == R.id.export_values_to_file){
        	// Export needs at least one value; otherwise only a toast is shown.
        	if (mDictionaryList != null && mDictionaryList.size() > 0) {
        		exportDictionary();
        	} else {
        		Toast.makeText(getActivity(), getString(R.string.no_directory_values_to_export), Toast.LENGTH_LONG).show();
        	}
        }
    }

    /**
     * Builds the file name from the current time and starts a new task only if none exists or the
     * last one has finished; a click during a running export is silently ignored.
     */
    protected void exportDictionary() {

        final Calendar c = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME);
        String strDate = dateFormat.format(c.getTime());
        Log.d(TAG, "Exporting dictionary");
        if (exportAsyncTask == null || exportAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            Log.d("EXPORT", (exportAsyncTask != null ? exportAsyncTask.getStatus().toString() : "null"));
            exportAsyncTask = new ExportDictionaryAsyncTask((AppCompatActivity) getActivity(), strDate, mDictionaryList);
            // The thread-pool executor runs the export in parallel with other AsyncTasks instead
            // of queuing it behind them.
            exportAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);    
        }
        
    }

    /**
     * Caches a row's views in the view tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder{
        public TextView entry;
        public Button remove;
    }


    /**
     * Has no copy of its own: every read and write goes to the outer mDictionaryList.
     */
    private class DictionaryListViewAdapter extends BaseAdapter implements OnClickListener {

        private LayoutInflater mInflater;

        public DictionaryListViewAdapter(LayoutInflater inflater){
            mInflater = inflater;
        }

        /**
         * Creates the list lazily, appends the value and sorts again, so a new value appears at
         * its sorted place rather than at the end.
         */
        public void addDictionaryEntry(String value){
            if(mDictionaryList == null) mDictionaryList = new ArrayList<String>();
            mDictionaryList.add(value);

            Collections.sort(mDictionaryList, new DictionaryValuesComparator());
            notifyDataSetChanged();
        }
        
        /**
         * Values already present are skipped, and so are repeats within the input, because
         * contains sees entries added earlier in the loop; for example, [a] plus [b, a, b] gives
         * [a, b].
         */
        public boolean addDictionaryEntryFromFile(ArrayList<String> dictionaryList) {
            if(mDictionaryList == null) mDictionaryList = new ArrayList<String>();
            for (String entry : dictionaryList) {
            	if (!mDictionaryList.contains(entry)) {
            		mDictionaryList.add(entry);
            	}	
            }
            Collections.sort(mDictionaryList, new DictionaryValuesComparator());
            notifyDataSetChanged();
            return true;
        }

        @Override
        public int getCount() {
            return mDictionaryList == null ? 0 : mDictionaryList.size();
        }

        @Override
        public Object getItem(int i) {
            return mDictionaryList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are just positions, so they change after any sort or removal.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;

            if(view == null){
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.dialog_attribute_dictionary_list_item, null);
                holder.entry = view.findViewById(R.id.attribute_dict_entry_value);
                holder.remove = view.findViewById(R.id.attribute_dict_entry_remove_button);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            holder.entry.setText(mDictionaryList.get(i));
            // Every row shares this adapter as its remove listener; the row is found when the
            // click happens, not when it is bound.
            holder.remove.setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            // Passes the button's parent to getPositionForView, which assumes the remove button is
            // a direct child of the row's root; the index overload of remove is used.
            mDictionaryList.remove(mDictionaryListView.getPositionForView((View)v.getParent()));
            notifyDataSetChanged();
        }

        /**
         * Routing every change through here keeps the save button in step with the list.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateSaveButtonState();
        }
        
        /**
         * Does nothing on a null or empty list.
         */
        public void removeAllValues() {
            if (mDictionaryList != null && mDictionaryList.size() > 0) {
                mDictionaryList.clear();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes each value on its own line to a CSV file in the external cache in the background,
     * then opens a share picker for that file on the UI thread.
     */
    private class ExportDictionaryAsyncTask extends AsyncTask<Void, Void, ExportResult> {
        

        private static final String MIME_CSV = "text/csv";

        private AppCompatActivity activity;
        /**
         * Set in doInBackground and read in onPostExecute.
         */
        private File file = null;
        private String fileName;
        private ArrayList<String> valuesList;

        
        public ExportDictionaryAsyncTask(AppCompatActivity activity, String fileName, ArrayList<String> valuesList) {
            super();

            this.activity = activity;
            this.fileName = fileName;
            this.valuesList = valuesList;
        }

        @Override
        protected ExportResult doInBackground(Void... params) {

        	final File externalCacheDir = activity.getExternalCacheDir();
            final File tempPDFDir = new File(externalCacheDir.getAbsolutePath()+"/TemporaryExcelFiles");

            // The directory is wiped and made again on each export, so only the newest file
            // remains; mkdirs returns false when the directory already exists, so existence is
            // checked afterwards instead.
            FileHelper.deleteDirectoryWithContent(tempPDFDir);
            boolean isCreated = tempPDFDir.mkdirs();
            if (isCreated) {
                Log.d("MKDIR", "true");    
            }

            if (!tempPDFDir.exists()) {
                return ExportResult.FAILED;
            }

            file = new File(tempPDFDir, fileName+"."+CSV_FILE_EXT);

            OutputStreamWriter outputStream;

            try {
                // Uses the app's measurement charset; each value is written as it is, followed by
                // CRLF, with no quoting.
                outputStream = new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()),
                		Charset.forName(AppProperties.getInstance().getMeasurementCharset())); 
                BufferedWriter bufferedWriter = new BufferedWriter(outputStream);

                for (String item:valuesList) {
                    bufferedWriter.write(item + "\r\n");
                }			
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O error gives FAILED, which is shown to the user as a toast.
                return ExportResult.FAILED;
            }
            return ExportResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            // Passes the file path and CSV MIME type to the picker; any picker already shown under
            // the same tag is removed in the same transaction, so only one stays.
            if (ExportResult.SUCCESS.equals(result)){
                final ShareIntentPicker shareIntentPicker = new ShareIntentPicker();

                final Bundle args = new Bundle();
                args.putString("fileUriKey", file.toString());
                args.putString("fileMimePicker", MIME_CSV);
                shareIntentPicker.setArguments(args);

                FragmentManager fm = activity.getSupportFragmentManager();

                final FragmentTransaction transaction = fm.beginTransaction();
                final Fragment dialogExistingFragment = fm.findFragmentByTag("intent_picker_dialog_fragment");

                if(dialogExistingFragment != null){
                	transaction.remove(dialogExistingFragment);
                }
                transaction.add(shareIntentPicker, "intent_picker_dialog_fragment");
                transaction.commit();

            } else if (ExportResult.FAILED.equals(result)) {
                Toast.makeText(activity.getApplication().getApplicationContext(), activity.getString(R.string.export_failed), Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }

    }
    
    
    
    /**
     * Receives the final value list when the user saves.
     */
    public interface OnAttributeValuesChangeListener{
        public void onAttributeValuesChange(ArrayList<String> values);
    }

    private void showFilePickerDialog(){
        FilePickerHelper.selectFileToDownload(getActivity(), FilePickerTypes.CSV, ATTR_DIC_FILE_RESULT_KEY);
    }

    /**
     * Copies the values so that edits in the dialog do not change the caller's list; the copy
     * keeps the caller's order until the next add sorts it, and a null argument throws.
     */
    public void setDictionaryList(ArrayList<String> values) {
        mDictionaryList = new ArrayList<String>(values);
        updateSaveButtonState();
    }   

    /**
     * The context must be an AppCompatActivity. The listener is the fragment tagged
     * "AttributeEditorDialog", not the activity, and it must implement
     * OnAttributeValuesChangeListener or the cast fails.
     */
    @Override
    public void onAttach(Context context) {	
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();            	
        Fragment listener = fm.findFragmentByTag("AttributeEditorDialog");

        if (listener != null) {
    	    setOnAttributeValuesChangeListener((OnAttributeValuesChangeListener) listener);
        }
        else {
    	    throw new IllegalStateException("Activity have to implement OnAttributeValuesChangeListener");
        }

        super.onAttach(context);
    }

	private void setOnAttributeValuesChangeListener(OnAttributeValuesChangeListener listener) {
		this.mOnAttributeValuesChangeListener = listener;
	}
	
	 // Numeric values come first in numeric order, the rest follow case-insensitively.
	 public class DictionaryValuesComparator implements Comparator<String> {
		  
		    /**
		     * Example: sorting ["b", "10", "A", "2"] gives ["2", "10", "A", "b"]. Strings outside
		     * int range, or with spaces, count as text.
		     */
		    @Override
		    public int compare(String first, String second) {
		        Integer firstNumber=null;
		        Integer secondNumber=null;
		        try {
		        	firstNumber=Integer.valueOf(first);      
		        }catch (NumberFormatException nfe){
		        	
		        }
		        try {
		        	secondNumber=Integer.valueOf(second);      
		        }catch (NumberFormatException nfe){
		        	
		        }
		        if(firstNumber==null&&secondNumber==null){
		        	// Texts that differ only in case compare equal, and Collections.sort is
		        	// stable, so such values keep their existing order.
		        	return first.toLowerCase().compareTo(second.toLowerCase());
		        }else if(firstNumber!=null&&secondNumber!=null){
		        	return firstNumber-secondNumber;
		        }else if(firstNumber!=null){
		        	return -1;
		        } else {
		        	return 1;
		        }
		    }
	 }

}
