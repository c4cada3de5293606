/*
 * Builds one of two consent screens inside ConsentActivity, chosen by the messageType argument
 * that getInstance stores. The REQUEST screen asks for consent; declining there swaps in the
 * WARNING screen through the activity, which relabels the buttons and offers a final choice. Each
 * choice on either screen ends in registerConsentStatus on the activity, which records it and
 * closes. The fragment depends on its host being ConsentActivity and on having arguments.
 */
package pl.com.norveno.android.libs.applicenseclient.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.activities.ConsentActivity;

public class ConsentFragment extends Fragment {

    public final static String TAG = ConsentFragment.class.getSimpleName();

    public final static String MESSAGE_TYPE = "messageType";
    public final static String REQUEST = "request";
    public final static String WARNING = "warning";

    /**
     * The type is passed in an arguments Bundle rather than a constructor, so it survives when the
     * system re-creates the fragment.
     */
    public static ConsentFragment getInstance(@NonNull String type) {
        final Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString(MESSAGE_TYPE, type);
        final ConsentFragment fragment = new ConsentFragment();
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The buttons call ConsentActivity methods, so any other host is rejected here; a missing
        // messageType also throws, at requireNonNull below.
        if (!(requireActivity() instanceof ConsentActivity)) {
            throw new IllegalStateException("Not attached to ConsentActivity");
        }
        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        }
        final ConsentActivity parentActivity = (ConsentActivity) requireActivity();
        View view = inflater.inflate(R.layout.fragment_consent, container, false);
        ImageView iconView = view.findViewById(R.id.graphic);
        TextView mainLabelView = view.findViewById(R.id.text);
        TextView additionalLabelView = view.findViewById(R.id.text2);
        Button negativeButton = view.findViewById(R.id.negative_button);
        Button positiveButton = view.findViewById(R.id.positive_button);
        final String type = Objects.requireNonNull(args.getString(MESSAGE_TYPE));
        // A type other than REQUEST or WARNING leaves the layout's defaults in place and sets no
        // click listeners.
        if (type.equals(REQUEST)) {
            mainLabelView.setText(
                    Html.fromHtml(getString(R.string.applicenseclient_allow_license_key_in_crash_report_request))
            );
            additionalLabelView.setText(
                    Html.fromHtml(getString(R.string.applicenseclient_allow_license_key_in_crash_report_request2))
            );
            // Declining here records nothing yet; it replaces this fragment with the WARNING
            // screen.
            negativeButton.setOnClickListener(v -> parentActivity.showConsentFragment(WARNING));
            positiveButton.setOnClickListener(v -> parentActivity.registerConsentStatus(true));
        } else if (type.equals(WARNING)) {
            // The warning screen swaps the icon and button labels but leaves text2 as the layout
            // defines it.
            iconView.setImageDrawable(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.crashlytics_consent_warning, null)
            );
            mainLabelView.setText(
                    Html.fromHtml(getString(R.string.applicenseclient_allow_license_key_in_crash_report_warning))
            );
            negativeButton.setText(R.string.applicenseclient_skip);
            positiveButton.setText(R.string.applicenseclient_send_license_key);
            // Only this button records a refusal; the positive button on both screens records
            // consent.
            negativeButton.setOnClickListener(v -> parentActivity.registerConsentStatus(false));
            positiveButton.setOnClickListener(v -> parentActivity.registerConsentStatus(true));
        }
        return view;
    }

}
