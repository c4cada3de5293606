/*
 * Fills an about screen with the app's version name and the licence texts of map data sources,
 * which are read from the metadata database through QueryHelper and joined into HTML. On first
 * creation both texts are computed. On recreation they come back from the saved bundle instead,
 * which is why the raw HTML is kept in a field and saved alongside the version text. Links in the
 * text views are made clickable. One image opens a website taken from a string resource. Taps on
 * the logo are counted, and the fifth tap opens a device and app info dialog when a build time is
 * available.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;

public class AppAboutActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String VERSION_VIEW_TEXT_KEY = "versionView.Text";

    private static final String EXTERNALSOURCES_VIEW_TEXT_KEY = "externalSourcesView.Text";

    private static final String TAG = AppAboutActivity.class.getSimpleName();

    private static final boolean DEBUG = false;

    private TextView versionView;

    private TextView externalSourcesHeaderView;
    private TextView externalSourcesView;


    /**
     * Raw HTML of the attributions, joined with <br/>. It is kept apart from the view because the
     * view only holds the parsed, spanned result, and this string is what gets saved and parsed
     * again after recreation.
     */
    private String externalSourcesViewText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_about);
        versionView = findViewById(R.id.app_about_app_version);
        TextView appDevelopedByView = findViewById(R.id.app_about_app_developed_by);
        externalSourcesView = findViewById(R.id.app_about_external_sources);
        externalSourcesHeaderView = findViewById(R.id.app_about_external_sources_header);
        ImageView taxusImageView = findViewById(R.id.app_about_taxus);
        taxusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.taxus_website)));
                startActivity(browserIntent);
            }
        });

        //enabling clickable links
        appDevelopedByView.setMovementMethod(LinkMovementMethod.getInstance());
        // Links inside spanned HTML only react to taps when a LinkMovementMethod is set.
        externalSourcesView.setMovementMethod(LinkMovementMethod.getInstance());


        // On recreation the saved strings are used, so the package manager and the database are
        // not queried again.
        if (savedInstanceState != null) {
            versionView.setText(savedInstanceState.getString(VERSION_VIEW_TEXT_KEY));
            externalSourcesViewText = savedInstanceState.getString(EXTERNALSOURCES_VIEW_TEXT_KEY);
            Spanned spannedExternalSourcesText = Html.fromHtml(externalSourcesViewText);
            externalSourcesView.setText(spannedExternalSourcesText);
            // The "Attributions" header is shown only when there is at least one licence text; on
            // a fresh start setExternalDataSources makes the same choice.
            externalSourcesHeaderView.setVisibility(StringUtils.isNullOrEmpty(externalSourcesViewText) ? View.GONE : View.VISIBLE);
        } else {
            setVersionText();
            setExternalDataSources();
        }

        // Exceptions from setting up the logo dialog are swallowed, so the rest of the screen
        // still opens.
        try {
            setUpBuildInfoDialogOnLogoTaps();
        } catch (Exception e) {
        }
    }

    /**
     * Logo tap counter, shared by every tap on the logo; it is reset only when the dialog is
     * shown.
     */
    private int logoTapCount = 0;

    private void setUpBuildInfoDialogOnLogoTaps() {
        findViewById(R.id.app_about_logo_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                logoTapCount++;
                // Taps one to four only raise the count. On the fifth tap the dialog appears if
                // getBuildTime is not -1, and the count goes back to 0 so five more taps show it
                // again.
                if (logoTapCount == 5 && DeviceInfoHelper.getBuildTime() != -1) {
                    new AlertDialog.Builder(AppAboutActivity.this)
                            .setTitle("Build time")
                            .setMessage(DeviceInfoHelper.prepareDeviceInfo(AppAboutActivity.this) + "\n" + DeviceInfoHelper.prepareAppInfo(AppAboutActivity.this))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    logoTapCount = 0;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // versionView is assigned in onCreate, and this check keeps a save that happens before
        // then from failing.
        if (versionView != null) {
            outState.putString(VERSION_VIEW_TEXT_KEY, this.versionView.getText().toString());
        }

        // Nothing is stored while the licences have not been computed, so the key is simply absent
        // from the bundle.
        if (externalSourcesViewText != null) {
            outState.putString(EXTERNALSOURCES_VIEW_TEXT_KEY, externalSourcesViewText);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //setting external sources licence info
    private void setExternalDataSources() {
        // Licences are collected as HTML, one per line.
        final StringBuilder sb = new StringBuilder();
        try {
            List<String> licnseList = QueryHelper.getMapsLicenceInfo(getHelper());
            for (int i = 0; i < licnseList.size(); i++) {
                String licence = licnseList.get(i);
                // Null entries are skipped, and the separator goes only between kept entries, so
                // ["A", null, "B"] becomes "A<br/>B".
                if (licence != null) {
                    if (sb.length() > 0) {
                        sb.append("<br/>");
                    }
                    sb.append(licence);
                }
            }
        } catch (SQLException e) {
            // A database error is only logged; whatever was collected before the failure is still
            // shown.
            Log.e(TAG, "Cannot read map licences: " + e.getMessage());
        }

        // The header is only ever made visible here. With no licences it keeps the visibility it
        // was inflated with.
        if (sb.length() > 0) {
            // show "Attributions:" label if any external source found
            externalSourcesHeaderView.setVisibility(View.VISIBLE);
        }

        externalSourcesViewText = sb.toString();
        Spanned spannedExternalSourcesText = Html.fromHtml(externalSourcesViewText);
        externalSourcesView.setText(spannedExternalSourcesText);
    }

    private void setVersionText() {
        // Starts empty so that, if the package lookup fails, the label still shows the prefix
        // followed by a space.
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "setVersionText(): " + e.getMessage());
            e.printStackTrace();
        }
        versionView.setText(getString(R.string.about_version_prefix) + " " + appVersion);
    }

}
