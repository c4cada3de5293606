package pl.com.norveno.android.libs.ui;

/**
 * Extend interface to allow a call from children (fragments) to update data/component
 * of parent (activity)
 */
public interface RefreshEnabledActivity {
    /**
     * Called by a child fragment after it changes a preference the activity depends on.
     */
    void refreshComponents();
}
