/*
 * A multimedia row of RECORD type for audio attachments. When the row is editable, tapping the
 * first item opens a dialog offering to record or pick audio. Each action first checks that some
 * app handles its intent and shows a no-app dialog if none does. Otherwise it requests an output
 * URI, notifies the new-item listener, and starts the external activity for a result under its own
 * request code. Any other tap is handed to the base class, which plays the item as audio.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.multimedia.MultimediaType;

public class AudioRowView extends BaseMultimediaRow {

    /**
     * Recording and picking use distinct request codes, so the two results reaching the host
     * Activity can be told apart.
     */
    public static final int CAPTURE_VOICE_ACTIVITY_REQUEST_CODE = 300;
    public static final int PICK_VOICE_ACTIVITY_REQUEST_CODE = 350;
    private static final String AUDIO_INTENT_DATA_TYPE = "audio/*";

    /**
     * Clicks are dispatched by title resource, not by index, so this order sets only the order
     * shown in the dialog.
     */
    private static final ActionItem actionItems[] = {
            new ActionItem(R.drawable.layer_measurement_record_voice, R.string.gps_measurment_save_layer_multimedia_tab_record_voice),
            new ActionItem(R.drawable.content_new_dark, R.string.gps_measurment_save_layer_multimedia_tab_add_voice),
    };

    @Override
    public void setReadOnlyMode(boolean isReadOnlyMode) {
        updateReadOnly(isReadOnlyMode);
    }

    /**
     * readOnly defaults to true when the XML attribute is absent. inn runs inside the try, so the
     * TypedArray is recycled even if it throws.
     */
    public AudioRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AudioRowView, 0, 0);

        try {
            readOnly = a.getBoolean(R.styleable.AudioRowView_audioReadOnly, true);
            super.inn(MultimediaType.RECORD);
        } finally {
            a.recycle();
        }
    }

    public AudioRowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AudioRowView, 0, 0);
        try {
            readOnly = a.getBoolean(R.styleable.AudioRowView_audioReadOnly, true);
            super.inn(MultimediaType.RECORD);
        } finally {
            a.recycle();
        }

    }

    /**
     * This constructor reads no attributes and does not assign readOnly itself.
     */
    public AudioRowView(Context context) {
        super(context);
        super.inn(MultimediaType.RECORD);
    }

    private void showDialogOnItem(final ActionItem[] actionItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setAdapter(new ActionItemAdapter(getContext(), actionItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Matching on the title resource keeps the dispatch correct if the items are
                // reordered.
                if (actionItems[which].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_record_voice) {
                    recordAudio();
                } else if (actionItems[which].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_voice) {
                    addAudio();
                }
            }
        });
        AlertDialog recordDlg = builder.create();

        recordDlg.setCanceledOnTouchOutside(true);
        // The no-title feature is requested before show(), because window features must be
        // requested before the dialog's content is installed.
        recordDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordDlg.show();

    }

    private void addAudio() {
        Intent chooserIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        int countAppsWhichCanHandle = getContext().getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY).size();
        // Checking for a handler first replaces the exception that startActivityForResult would
        // raise with the no-app dialog. This depends on the context being an AppCompatActivity.
        if (countAppsWhichCanHandle == 0) {
            new ShowNoActivityForIntentDialogCommand(
                    ((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.PICK_VOICE}
            ).executeCommand();
        } else {
            Uri fileUri = getOutputMediaFileUri(3);

            // A null URI stops the action with an error toast before the listener is notified or
            // any activity is launched.
            if (fileUri == null) {
                Toast.makeText(((Activity) getContext()), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
                return;
            } else {
                // The listener gets the full path here, while recordAudio passes only the last
                // path segment, and the listener is told before the picker opens.
                notifyOnNewItemListener(1, fileUri.getPath(), attrName);
                ((Activity) getContext()).startActivityForResult(chooserIntent, PICK_VOICE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    @Override
    public void loadItems(List<File> items, int widthOfItem) {
        super.addItemsToAdapter(items, widthOfItem);
    }

    // record audio
    private void recordAudio() {
        // Uses the platform's sound recorder action, checked for a handler in the same way as
        // picking.
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        int countAppsWhichCanHandle = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
        if (countAppsWhichCanHandle > 0) {
            Uri fileUri = getOutputMediaFileUri(3);
            if (fileUri == null) {
                Toast.makeText(((Activity) getContext()), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
                return;
            }
            notifyOnNewItemListener(2,
                    fileUri.getLastPathSegment(),
                    attrName);
            ((Activity) getContext()).startActivityForResult(intent, CAPTURE_VOICE_ACTIVITY_REQUEST_CODE);
        } else {
            new ShowNoActivityForIntentDialogCommand(
                    ((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.RECORD_VOICE}
            ).executeCommand();
        }
    }

    @Override
    public void addCreateNewItem(String src, String mediaFilePath) {
        super.addCreateNewItem(src, mediaFilePath);
    }

    /**
     * While the row is editable, position 0 is the add tile and opens the action dialog. In
     * read-only mode every position, including 0, is played through the base class with the audio
     * MIME type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // HACK: if first element position - start adding or recording media
        if (position == 0 && !readOnly) {
            showDialogOnItem(actionItems);
        } else {
            super.onItemClick(position, NoActivityForIntentDialog.ExternalIntents.PLAY_AUDIO, AUDIO_INTENT_DATA_TYPE);
        }
    }

}
