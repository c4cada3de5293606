package pl.com.norveno.android.libs.commons.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.commons.R;

public class ProgressInfoDialogFragment extends AppCompatDialogFragment {

    public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();

    private static final String DIALOG_TAG = "progressInfoDialog";

    private TextView progressInfoText;
    private String progressInfo = null;

    /**
     * This flag is static, so it tracks one progress dialog shared by every activity in the
     * process, not one per fragment instance.
     */
    private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);

    private boolean wasDismissed = false;
    private boolean wasSavedInstanceState = false;

    public static final String MESSAGE_PARAM = "message";

    private static final String PROGRESS_INFO_TEXT_KEY = "progressInfoText.Text";

    /**
     * Shows progress info dialog fragment.
     * <p/>
     * Use with hideDialog method.
     *
     * @param activity           base activity which is context of this dialog.
     * @param progressInfoString info message string to show.
     * @see #hideDialog(AppCompatActivity)
     */
    public static synchronized void showDialog(final AppCompatActivity activity, final String progressInfoString) {
        // Any dialog already shown under the same tag is dismissed first, so showDialog never
        // leaves two stacked progress dialogs.
        if (IS_RUNNING.get()) {
            final AppCompatDialogFragment previouslyShownDialog = (AppCompatDialogFragment) activity
                    .getSupportFragmentManager()
                    .findFragmentByTag(DIALOG_TAG);
            if (previouslyShownDialog != null) {
                previouslyShownDialog.dismissAllowingStateLoss();
            }
        }
        final ProgressInfoDialogFragment dialogFragment = new ProgressInfoDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.setProgressInfo(progressInfoString);
        // Prevent dialog being shown when Activity is shutting down
        if (!activity.isFinishing()) {
            dialogFragment.show(activity.getSupportFragmentManager(), DIALOG_TAG);
        }

        // The flag is set even when the activity is finishing and nothing was shown, so a later
        // updateMessage or onResume still treats the dialog as running.
        IS_RUNNING.set(true);
    }

    /**
     * Hides dialog shown by showDialog method.
     * <p/>
     * Use with showDialog method.
     *
     * @param activity base activity which is context of this dialog.
     * @see #showDialog(AppCompatActivity, String)
     */
    public static synchronized void hideDialog(final AppCompatActivity activity) {
        // The flag is cleared before the lookup so that a fragment recreated later sees it in
        // onResume and closes itself, even when no fragment is found now.
        IS_RUNNING.set(false);
        final AppCompatDialogFragment dialogFragment =
                (AppCompatDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Updates dialog message shown by showDialog method.
     * <p/>
     * Use with showDialog method.
     * <p/>
     * On change of device orientation this method should be called with newly provided activity fragment manager,
     * than the dialog will be updated and visible to the user.
     *
     * @param activity       base activity which is context of this dialog.
     * @param messageToShow  message string to show.
     */
    public static synchronized void updateMessage(final AppCompatActivity activity, final String messageToShow) {
        if (IS_RUNNING.get()) {
            final ProgressInfoDialogFragment dialogFragment =
                    (ProgressInfoDialogFragment) activity
                            .getSupportFragmentManager()
                            .findFragmentByTag(DIALOG_TAG);
            if (dialogFragment != null) {
                dialogFragment.setProgressInfo(messageToShow);
            }
        }
    }

    /**
     * @see #showDialog(AppCompatActivity, String)
     * @see #updateMessage(AppCompatActivity, String)
     */
    public static synchronized void showOrUpdate(final AppCompatActivity activity, final String messageToShow) {
        // When the flag is set but no fragment is found under the tag (for example after the
        // activity was recreated), execution falls through and a fresh dialog is shown.
        if (IS_RUNNING.get()) {
            final ProgressInfoDialogFragment dialogFragment =
                    (ProgressInfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (dialogFragment != null) {
                dialogFragment.setProgressInfo(messageToShow);
                // Interrupting execution here to prevent new dialog creation if was previously created.
                return;
            }
            // Shows dialog fragment with newly created fragment manager.
        }
        showDialog(activity, messageToShow);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View dialogView = inflater.inflate(R.layout.progress_info_dialog, container);
        progressInfoText = dialogView.findViewById(R.id.progress_info_progressInfoText);
        // Text saved in the bundle takes precedence over progressInfo, which is not saved and is
        // empty in a recreated instance.
        if (savedInstanceState != null) {
            //Restores text from bundle to prevent its set on orientation change
            progressInfoText.setText(Html.fromHtml(savedInstanceState.getString(PROGRESS_INFO_TEXT_KEY)));
        } else if (progressInfo != null) {
            progressInfoText.setText(Html.fromHtml(progressInfo));
        }
        return dialogView;
    }

    public void setProgressInfo(final String progressInfo) {
        this.progressInfo = progressInfo;
        // Before onCreateView the text view does not exist yet; the stored value is applied when
        // the view is created.
        if (progressInfoText != null) {
            progressInfoText.setText(Html.fromHtml(progressInfo));
        }
    }

    @Override
    public void dismiss() {
        // A dismiss requested after state was saved is only recorded, then replayed in onResume,
        // because a fragment transaction after onSaveInstanceState is not allowed.
        wasDismissed = true;
        if (wasSavedInstanceState) {
            return;
        }
        super.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        wasSavedInstanceState = false;
        if (wasDismissed) {
            dismiss();
        }
        // Covers hideDialog being called while this fragment was detached, for example during
        // rotation.
        if (!IS_RUNNING.get()) {
            // Dialog should no longer be shown, calling hideDialog to close it
            hideDialog((AppCompatActivity) getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        wasSavedInstanceState = true;
        super.onSaveInstanceState(outState);
        // The shown text is saved, and onCreateView passes it through Html.fromHtml again when it
        // is restored.
        outState.putString(PROGRESS_INFO_TEXT_KEY, progressInfoText.getText().toString());
    }
}
