package pl.com.norveno.android.libs.features;

public enum AppFeatureState {
    /**
     * Each constant carries the string used for it in feature config resources.
     */
    ENABLED("T"), READ_ONLY("RO"), DISABLED("F");

    public String resourceValue;

    AppFeatureState(String resourceValue) {
        this.resourceValue = resourceValue;
    }

    /**
     * get state of AppFeatureState by config file param
     * @param resourceValue config value, compared ignoring case
     * @return AppFeatureState
     */
    public static AppFeatureState valueOfByresource(String resourceValue) {
        // Matching ignores case, so "ro", "Ro" and "RO" all give READ_ONLY. A value that matches
        // no constant throws instead of falling back to a default.
        for (AppFeatureState value : values()) {
            if (value.resourceValue.equalsIgnoreCase(resourceValue)) {
                return value;
            }
        }
        throw new IllegalArgumentException(resourceValue + " is not a constant in AppFeatureState");
    }


}
