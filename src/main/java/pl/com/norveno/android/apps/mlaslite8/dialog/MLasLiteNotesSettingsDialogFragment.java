package pl.com.norveno.android.apps.mlaslite8.dialog;

/**
 * The notes settings dialog of this edition, opened by StartMlasLiteNotesSettingsCommand under the tag
 * "dialogFragment", where the settings screen finds it to hand on the picked backup.
 */
public class MLasLiteNotesSettingsDialogFragment extends NotesSettingsDialogFragment {
}
