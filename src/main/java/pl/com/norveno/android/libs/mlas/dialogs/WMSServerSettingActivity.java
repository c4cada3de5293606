/*
 * Builds its form in code and saves through the meta database helper. With a server id, a
 * WMSServerEditor loads that server: on first creation its values fill the form, the address field
 * is locked and the delete button is shown. Without one, the delete button is hidden and save
 * creates a new WmsServer row directly through its DAO. onClick routes both buttons. A saved or
 * deleted server sets RESULT_OK and closes; a form that fails validation stays open; a database
 * error shows a toast and keeps the screen.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.TaxusCompatOrmLiteActivity;
import pl.com.norveno.android.wms.WMSServerEditor;

/**
 * Settings of a WMS server: name, address, credentials, axis order and use of the online
 * resource address. Without "selectedWmsId" it adds a new server (its layers are read from the
 * server's capabilities when it is picked); with it, it changes or removes that server. Returns
 * RESULT_OK when the server list changed.
 */
public class WMSServerSettingActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener {

	/**
	 * Intent extra with the id of the server to edit; its presence alone selects edit mode.
	 */
	private static final String SELECTED_WMS_ID_KEY = "selectedWmsId";

	private EditText name;
	private EditText url;
	private EditText user;
	private EditText password;
	private CheckBox axisRevert;
	private CheckBox useOnlineResource;
	private Button save;
	private Button delete;
	/**
	 * Null in add mode; onClick and save use that to tell the two modes apart.
	 */
	private WMSServerEditor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.wms_setting_dialog);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		name = addField(layout, R.string.wms_server_name, InputType.TYPE_CLASS_TEXT);
		url = addField(layout, R.string.wms_server_url, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		user = addField(layout, R.string.wms_server_user, InputType.TYPE_CLASS_TEXT);
		password = addField(layout, R.string.wms_server_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		axisRevert = new CheckBox(this);
		// Ids follow the child count, so the four fields get 1 to 4 and the check boxes 5 and 6. A
		// view needs an id for Android to save and restore its state on recreation.
		axisRevert.setId(layout.getChildCount() + 1);
		axisRevert.setText(R.string.wms_server_axis_revert);
		layout.addView(axisRevert);
		useOnlineResource = new CheckBox(this);
		useOnlineResource.setId(layout.getChildCount() + 1);
		useOnlineResource.setText(R.string.wms_server_use_online_resource);
		layout.addView(useOnlineResource);
		save = new Button(this);
		save.setText(R.string.save);
		save.setOnClickListener(this);
		layout.addView(save);
		delete = new Button(this);
		delete.setText(R.string.wms_server_delete);
		delete.setOnClickListener(this);
		layout.addView(delete);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);

		Bundle extras = getIntent().getExtras();
		// containsKey is used rather than a default value, so no id value has to be reserved to
		// mean add mode.
		if (extras != null && extras.containsKey(SELECTED_WMS_ID_KEY)) {
			try {
				editor = new WMSServerEditor(getHelper(), extras.getInt(SELECTED_WMS_ID_KEY));
			} catch (SQLException e) {
				// Without an editor the edit form cannot work, so the screen closes without
				// setting a result.
				e.printStackTrace();
				finish();
				return;
			}
			// On recreation the fields keep the user's restored edits instead of being reset to
			// the stored values.
			if (savedInstanceState == null) {
				WmsServer server = editor.getWmsServer();
				name.setText(server.getName());
				url.setText(server.getUrl());
				user.setText(server.getUser());
				password.setText(server.getPassword());
				axisRevert.setChecked(server.isAxisRevert());
				useOnlineResource.setChecked(server.isUseOnlineResource());
			}
			// The address of a stored server is kept: its layers were read from it.
			url.setEnabled(false);
		} else {
			// Add mode has nothing to delete; hiding the button also keeps onClick from reaching
			// the editor while it is null.
			delete.setVisibility(View.GONE);
		}
	}

	private EditText addField(LinearLayout layout, int hint, int inputType) {
		EditText field = new EditText(this);
		// One more than the number of children already in the layout, so each added view gets the
		// next id.
		field.setId(layout.getChildCount() + 1);
		field.setHint(hint);
		field.setInputType(inputType);
		layout.addView(field);
		return field;
	}

	@Override
	public void onClick(View v) {
		try {
			if (v == save) {
				// Invalid form: save has already shown its toast, so return without setting a
				// result or closing.
				if (!save()) {
					return;
				}
			} else if (v == delete) {
				// The WMS layers whose LAYER_WMS_ID equals the server's id are queried and handed
				// to the editor along with the server removal.
				editor.deleteWmsServer(getHelper().getDaoFor(LayerWms.class).queryForEq(LayerWms.LAYER_WMS_ID, editor.getWmsServer().getId()));
			}
			setResult(Activity.RESULT_OK);
			finish();
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.wms_layer_save_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * False when the form is not filled well enough to be saved.
	 */
	private boolean save() throws SQLException {
		String serverName = name.getText().toString().trim();
		String serverUrl = url.getText().toString().trim();
		// The name is required in both modes. The address is checked only for a new server, since
		// an existing server's address field is locked.
		if (StringUtils.isNullOrEmpty(serverName) || (editor == null && !WMSServerEditor.isUrlValid(serverUrl))) {
			Toast.makeText(this, R.string.wms_server_form_incomplete, Toast.LENGTH_LONG).show();
			return false;
		}
		// An empty user or password is stored as null, so a server without credentials holds none
		// at all rather than empty strings.
		String login = StringUtils.isNullOrEmpty(user.getText().toString()) ? null : user.getText().toString();
		String pass = StringUtils.isNullOrEmpty(password.getText().toString()) ? null : password.getText().toString();
		if (editor != null) {
			// In edit mode only the name, flags and credentials are written; the address stays as
			// stored.
			editor.setServerSettings(axisRevert.isChecked(), useOnlineResource.isChecked(), serverName);
			editor.setServerCredentials(login, pass);
			editor.updateWmsServer();
		} else {
			WmsServer server = new WmsServer();
			server.setName(serverName);
			server.setUrl(serverUrl);
			// A new server's online resource starts as the address entered, and its version is
			// fixed at 1.3.0.
			server.setOnlineResource(serverUrl);
			server.setVersion(WMSServerEditor.Version_1_3_0);
			server.setUser(login);
			server.setPassword(pass);
			server.setAxisRevert(axisRevert.isChecked());
			server.setUseOnlineResource(useOnlineResource.isChecked());
			getHelper().getDaoFor(WmsServer.class).create(server);
		}
		return true;
	}
}
