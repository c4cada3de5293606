/*
 * Opens ImportDataActivity for a project, passing the project URI and an update-only flag, and
 * asks for a result under DataDialog.IMPORT_DATA_TASK_CODE. It can be built directly or through
 * the shared FACTORY from untyped parameters.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;

public class ShowDataManagementDialogCommand implements Command {

	public final static ShowDataManagementDialogCommandFactory FACTORY = new Factory();
    protected final String projectUri;
    protected final Context activityContext;
    protected final FragmentManager fragmentManager;
	protected final boolean isUpdate;

	public ShowDataManagementDialogCommand(AppCompatActivity activity, String projectUri, boolean isUpdate) {
		this.activityContext = activity;
		this.fragmentManager = activity.getSupportFragmentManager();
		this.projectUri = projectUri;
		this.isUpdate = isUpdate;
	}

	@Override
	public void executeCommand() {
		this.showImportDataDialog();
	}

	/**
	 * The outcome reaches the calling activity's onActivityResult with IMPORT_DATA_TASK_CODE as
	 * the request code. The cast to Activity holds because the constructor accepts only an
	 * AppCompatActivity.
	 */
	private void showImportDataDialog() {
		Intent intent = new Intent(activityContext, ImportDataActivity.class);
		// The extra keys onlyUpdate and selectedFile are literals that the receiving activity must
		// read under the same names.
		intent.putExtra("onlyUpdate", isUpdate);
		intent.putExtra("selectedFile", projectUri);
		((Activity) activityContext).startActivityForResult(intent, DataDialog.IMPORT_DATA_TASK_CODE);
	}

	private static class Factory implements ShowDataManagementDialogCommandFactory {
		@Override
		public ShowDataManagementDialogCommand createCommand(Object... parameters) {
			// Parameters in order are the activity, the project URI string and a Boolean update
			// flag; a null flag throws NullPointerException when unboxed, and a wrong type throws
			// ClassCastException.
			return new ShowDataManagementDialogCommand(
					(AppCompatActivity) parameters[0],
					(String) parameters[1],
					(Boolean) parameters[2]);
		}
	}
}
