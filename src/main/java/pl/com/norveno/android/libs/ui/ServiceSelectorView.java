/*
 * Button-like view that fetches a caster's NTrip services on the first tap and then asks its
 * delegate to show them. Connection parameters come from setParams, and a tap with an empty host
 * or port 0 only shows a message. The resolved list is cached until reset, so later taps show it
 * again without a new request. The resolving flag stops a second tap from starting another request
 * while one is running.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.ntrip.NTripServiceResolver;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceSelectorView extends LinearLayout implements View.OnClickListener, NTripServiceResolver.NTripServiceResolverListener {

    public interface ServiceSelectorViewDelegate {
        void showServiceList();
    }

    private TextView selectServiceText;
    private View serviceResolverProgress;
    private ServiceSelectorViewDelegate delegate;
    private List<NTripService> resolvedServices;
    private String host;
    private int port;
    private String user;
    private String pass;
    /**
     * Set from the start of a request until success or error; a retry with the source table leaves
     * it set.
     */
    private volatile boolean resolving;

    public ServiceSelectorView(Context context) {
        super(context);
        inflate(context, R.layout.view_service_selector, this);
        prepare();
    }

    public ServiceSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_service_selector, this);
        prepare();
    }

    private void prepare() {
        selectServiceText = findViewById(R.id.select_service_btn);
        serviceResolverProgress = findViewById(R.id.service_progress);
        selectServiceText.setOnClickListener(this);
        // setCompoundDrawables uses the drawable's own bounds, so they are set first to a square
        // of the drop-down button size.
        Drawable right = getResources().getDrawable(
                R.drawable.ic_action_expand);
        right.setBounds(
                0,
                0,
                (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(
                        R.dimen.button_size_drop_down));
        selectServiceText.setCompoundDrawables(null, null, right, null);
        this.resolving = false;
        // Starts with no cached services and the default prompt text.
        reset();
    }

    @Override
    public synchronized void nTripServicesResolved(List<NTripService> services) {
        // Clears the flag and hides progress before storing the list, then lets the delegate open
        // the list straight away.
        resolving = false;
        serviceResolverProgress.setVisibility(View.INVISIBLE);
        resolvedServices = services;
        if (delegate != null) {
            delegate.showServiceList();
        }
    }

    @Override
    public void nTripMissingSourceTable() {
        // Repeats the request with the source table. Progress stays visible and resolving stays
        // true until the success or error callback arrives.
        resolveServices(true);
    }

    @Override
    public void nTripError() {
        resolving = false;
        serviceResolverProgress.setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), R.string.error_connecting_msg, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public synchronized void onClick(View v) {
        // A port of 0 counts as not set.
        if (TextUtils.isEmpty(host) || port == 0) {
            Toast.makeText(getContext(), R.string.error_empty_ntrip_params,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (resolvedServices == null) {
                // A tap while a request is in progress is ignored.
                if (!resolving) {
                    resolving = true;
                    serviceResolverProgress.setVisibility(View.VISIBLE);
                    resolveServices(false);
                }
            } else {
                // Services are already cached, so the list is shown without a new request.
                if (delegate != null) {
                    delegate.showServiceList();
                }
            }
        }
    }

    private void resolveServices(boolean useSourceTable) {
        new NTripServiceResolver(this, host, port, user, pass, useSourceTable)
                .resolveServices();
    }

    public void setDelegate(final ServiceSelectorViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Changing the parameters does not clear the cached services; reset must be called before the
     * next tap resolves again.
     */
    public void setParams(final String host, final int port, final String user,
                          final String pass) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }

    /**
     * Only the label changes; the selection itself is kept by the caller.
     */
    public void serviceSelected(final NTripService service) {
        selectServiceText.setText(service.getCode());
    }

    public void serviceCodeSelected(final String serviceCode) {
        selectServiceText.setText(serviceCode);
    }

    /**
     * Returns a copy so callers cannot change the cache. Call it only after services are resolved,
     * since the copy cannot be built from null.
     */
    public synchronized List<NTripService> getServices() {
        return new ArrayList<>(resolvedServices);
    }

    /**
     * Drops the cache and restores the prompt, so the next tap resolves again.
     */
    public synchronized void reset() {
        resolvedServices = null;
        selectServiceText.setText(R.string.select_ntrip_service);
    }
}
