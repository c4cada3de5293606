/*
 * Shows the end-user license agreement as rendered HTML, with a close button that finishes the
 * activity.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.commons.language.LocaleManager;

public class EulaActivity extends Activity {

	/**
	 * The base context is replaced by LocaleManager.updateResources before anything else, so the
	 * getString call below resolves through the returned context.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.applicenseclient_eula);
	    
	    TextView eulaTextView = (TextView) findViewById(R.id.applicenseclient_eula_content);
	    // Html.fromHtml turns the HTML markup in the string resource into styled text for the
	    // TextView.
	    eulaTextView.setText(Html.fromHtml(getString(R.string.applicenseclient_eula_html_body)));
	    
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
