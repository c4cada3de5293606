/*
 * Signs the user in to a Webgis service and shows the stored sign-in state. When nobody is logged
 * in, the screen shows a form for URL, username and password; otherwise it shows the current user
 * with a logout button, and updateLayout switches between the two from WebgisPersister. Login
 * trims the fields, checks the URL, posts the credentials as JSON and, on HTTP 200, stores the
 * credentials, URL and token. OkHttp callbacks arrive off the UI thread, so every UI change is
 * posted with runOnUiThread. A progress dialog opens when login starts and closes on every outcome
 * through hideProgress or showAlertDialog.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.amldata.JwtResponse;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.settings.WebgisPersister;

public class WebgisConfigActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> {

    private static final String TAG = WebgisConfigActivity.class.getSimpleName();
    private EditText serviceUrl, username, password;
    private TextView currentUser, passwordLabel, urlLabel, usernameLabel;
    private Button login, logout;
    private TextInputLayout passwordLayout;
    /**
     * Null until the first login attempt, then created once and reused for later attempts.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webgis_config);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        serviceUrl = findViewById(R.id.webgis_url);
        urlLabel = findViewById(R.id.webgis_url_label);
        currentUser = findViewById(R.id.webgis_current_user);
        usernameLabel = findViewById(R.id.webgis_username_label);
        username = findViewById(R.id.webgis_username);
        passwordLabel = findViewById(R.id.webgis_password_label);
        password = findViewById(R.id.webgis_password);
        passwordLayout = findViewById(R.id.webgis_password_layout);
        login = findViewById(R.id.webgis_login);
        logout = findViewById(R.id.webgis_logout);

        // Rebuilt from persisted values on every call, so anything typed but not saved is
        // replaced.
        updateLayout();
    }

    private void updateLayout() {
        // Both branches fill the fields, so in the logged-in state the hidden fields still hold
        // the stored URL and username, which a new-password login later sends.
        serviceUrl.setText(WebgisPersister.getServiceUrl(this));
        username.setText(WebgisPersister.getUsername(this));
        // Resets the label because onClickUpdatePassword changes it to the new-password text.
        passwordLabel.setText(getString(R.string.password));

        if (WebgisPersister.isUserLoggedIn(this)) {
            serviceUrl.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            changePasswordFieldVisibility(View.GONE);
            usernameLabel.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.GONE);
            logout.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);

            currentUser.setVisibility(View.VISIBLE);
            // For user "jan" this shows the you_are_logged_in_as text, a space, then "jan".
            currentUser.setText(String.format("%s %s", getString(R.string.you_are_logged_in_as), WebgisPersister.getUsername(this)));
            urlLabel.setText(String.format("%s: %s", getString(R.string.webgis_url), WebgisPersister.getServiceUrl(this)));
        } else {
            serviceUrl.setVisibility(View.VISIBLE);
            username.setVisibility(View.VISIBLE);
            changePasswordFieldVisibility(View.VISIBLE);
            usernameLabel.setVisibility(View.VISIBLE);
            passwordLabel.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
            logout.setVisibility(View.GONE);

            currentUser.setVisibility(View.GONE);
        }
    }

    /**
     * The EditText and its TextInputLayout wrapper are always switched together so the field and
     * its frame never disagree.
     */
    private void changePasswordFieldVisibility(int visibility){
        password.setVisibility(visibility);
        passwordLayout.setVisibility(visibility);
    }

    /**
     * Called from the layout. The progress dialog opens first, and every early exit below hides it
     * again.
     */
    public void onClickLogin(View view) {
        showProgress(getString(R.string.loading));
        // Trimmed text is written back into the fields, so the values checked, sent and persisted
        // on success are all the trimmed ones.
        if(this.username.getText() != null) this.username.setText(this.username.getText().toString().trim());
        if(this.password.getText() != null) this.password.setText(this.password.getText().toString().trim());
        if(this.serviceUrl.getText() != null) this.serviceUrl.setText(this.serviceUrl.getText().toString().trim());
        // All three fields must be non-empty after trimming; a username of "  " becomes "" and is
        // rejected.
        if (!"".equals(this.username.getText().toString()) && !"".equals(this.password.getText().toString()) && !"".equals(this.serviceUrl.getText().toString())) {
            HttpUrl httpUrl = HttpUrl.parse(this.serviceUrl.getText().toString());
            if(httpUrl == null) {
                hideProgress();
                Toast.makeText(this, R.string.webgis_invalid_url, Toast.LENGTH_SHORT).show();
                return;
            }
            // The login path resource is joined by plain string concatenation to the trimmed URL
            // text; the parsed httpUrl is used only as a check.
            loginToWebgis(this.serviceUrl.getText().toString() + getString(R.string.webgis_url_login));
        } else {
            hideProgress();
            Toast.makeText(this, "Wypełnij nazwę użytkownika, hasło oraz adres serwisu Webgis", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When logged in, this shows only the password field and turns the login button into a
     * re-login. onClickLogin then sends the hidden stored URL and username with the new password.
     * When logged out, INVISIBLE hides the field but keeps its space in the layout.
     */
    public void onClickUpdatePassword(View view) {
        if (WebgisPersister.isUserLoggedIn(this)) {
            changePasswordFieldVisibility(View.VISIBLE);
            passwordLabel.setVisibility(View.VISIBLE);

            passwordLabel.setText(R.string.new_password);

            logout.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            login.setText(R.string.login_using_new_password);
        } else {
            changePasswordFieldVisibility(View.INVISIBLE);
            passwordLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Logout needs confirmation; only the positive button clears the stored user, and the negative
     * one just closes the dialog.
     */
    public void onClickLogout(View view){
        showAlertDialog(getString(R.string.webgis_logout_warning),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebgisPersister.deleteUser(WebgisConfigActivity.this);
                // Needed because the logged-out branch of updateLayout never resets urlLabel,
                // which would otherwise keep showing the old URL.
                urlLabel.setText(String.format("%s", getString(R.string.webgis_url)));
                updateLayout();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //no clear action
            }
        });
    }

    /**
     * A new client is built for each attempt. The body is read from the fields when the request is
     * built, and enqueue delivers both callbacks on a background thread.
     */
    private void loginToWebgis(final String webgisUrl) {
        OkHttpClient okHttpClient = new OkHttpClient();

        String jsonString = prepareLoginJson();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);

        Request request = new Request.Builder().url(webgisUrl).post(requestBody).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialogWithOKButton(getString(R.string.failed_to_connect_to_server));
                        hideProgress();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the status code picks the branch: 200 succeeds, 401 means bad credentials,
                // and anything else counts as a connection failure.
                int responseCode = response.code();
                switch (responseCode) {
                    case 200:
                        JwtResponse jwtResponse;
                        try {
                            // The whole body is read into a string in one go before it is parsed.
                            String jwtString = response.body().string();
                            // the body carries the token, so it is not written to the log
                            Log.w(TAG, "response Body received");

                            ObjectMapper objectMapper = new ObjectMapper();
                            jwtResponse = objectMapper.readValue(jwtString, JwtResponse.class);
                        } catch (IOException e) {
                            // An unreadable or malformed body is reported like a failed call.
                            onFailure(call, e);
                            // Leaves the switch so nothing is stored when the token cannot be
                            // read.
                            break;
                        }

                        // The user, URL and token are saved only after the token has parsed, so a
                        // failed parse leaves the previous stored state untouched.
                        WebgisPersister.setUsernameAndPassword(WebgisConfigActivity.this, username.getText().toString(), password.getText().toString());
                        WebgisPersister.setServiceUrl(WebgisConfigActivity.this, serviceUrl.getText().toString());
                        WebgisPersister.setToken(WebgisConfigActivity.this, jwtResponse.getToken());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateLayout();
                                showAlertDialog(getString(R.string.you_logged_in), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The activity closes only when OK is pressed; because the
                                        // dialog is cancelable, Back dismisses it and the screen
                                        // stays open.
                                        finish();
                                    }
                                }, null);
                            }
                        });
                        break;
                    // Nothing is stored. The progress dialog is closed by showAlertDialog, which
                    // showAlertDialogWithOKButton calls.
                    case 401:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlertDialogWithOKButton(getString(R.string.wrong_username_or_password));
                            }
                        });
                        break;
                    // Other codes, including other 2xx codes, get the same message as a network
                    // failure.
                    default:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlertDialogWithOKButton(getString(R.string.failed_to_connect_to_server));
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * A non-null no-op listener is passed because showAlertDialog adds the OK button only when the
     * listener is not null.
     */
    private void showAlertDialogWithOKButton(String message) {
        showAlertDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        }, null);
    }

    private void showAlertDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener){
        // Hides the progress dialog here, so every result dialog also ends the loading state
        // without a separate call.
        hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.webgis).setMessage(message).setCancelable(true);
        if(positiveButtonListener != null){
            builder.setPositiveButton(getString(R.string.ok), positiveButtonListener);
        }
        if(negativeButtonListener != null){
            builder.setNegativeButton(getString(R.string.no), negativeButtonListener);
        }
        AlertDialog alertDialog = builder.create();
        // Back can still cancel the dialog, but a touch outside it cannot.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        // Not cancelable, so the user cannot dismiss it while a request is pending; only
        // hideProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds {"login": <username>, "password": <password>} from the current field text, and
     * returns null if either put throws a JSONException.
     */
    private String prepareLoginJson() {
        JSONObject loginJson = new JSONObject();
        try {
            loginJson.put("login", username.getText().toString());
            loginJson.put("password", password.getText().toString());
        } catch (JSONException e) {
            return null;
        }
        return loginJson.toString();
    }
}
