/*
 * Immutable value holder for one layer offered by a TCloud service, pairing the identifier the
 * service uses for it with a display name, description and size.
 */
package pl.com.norveno.android.tcloud;

public class TCloudServiceLayer {
    /**
     * Identifier read from the JSON "layer" key, kept apart from the display name held in name.
     */
    private final String tCloudName;
    private final String name;
    private final String description;
    private final Long size;

    public TCloudServiceLayer(String tCloudName, String name, String description, Long size) {
        this.tCloudName = tCloudName;
        this.name = name;
        this.description = description;
        this.size = size;
    }

    public String getTCloudName() {
        return tCloudName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getSize() {
        return size;
    }
}
