package pl.com.norveno.android.libs.mlas.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.ProjectPropertiesFragment;

/**
 * Properties of the forest data of the project: its forest ranges and data scope. The forest
 * district is given by the "fragment_address_nadlesnictwo" extra as a forest address prefix;
 * without it the whole imported data is described.
 */
public class ProjectPropertiesActivity extends AppCompatActivity {

	private static final String NADLESNICTWO_KEY = "fragment_address_nadlesnictwo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.project_properties_content);
		setContentView(content);

		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			String nadlesnictwo = getIntent().getStringExtra(NADLESNICTWO_KEY);
			args.putString(NADLESNICTWO_KEY, nadlesnictwo != null ? nadlesnictwo : "");
			ProjectPropertiesFragment fragment = new ProjectPropertiesFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.project_properties_content, fragment).commit();
		}
	}
}
