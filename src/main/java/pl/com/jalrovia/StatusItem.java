package pl.com.jalrovia;

/**
 * One row of the note (or recommendation) status table: its id and text. Lists show the text.
 */
public class StatusItem {
    private final int statusId;
    private final String statusText;

    public StatusItem(int statusId, String statusText) {
        this.statusId = statusId;
        this.statusText = statusText;
    }

    public int getStatusId() {
        return statusId;
    }

    public String getStatusText() {
        return statusText;
    }

    @Override
    public String toString() {
        return statusText;
    }
}
