/*
 * Decorates another position record by adding a line with the number of bytes received when its
 * info text is built.
 */
package pl.com.norveno.android.libs.rtk;

import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.gps.data.GpsPositionData;

public class RtkBytesReadGpsPositionData extends GpsPositionData {
    private final GpsPositionData wrappedData;
    private final long bytesRead;

    public RtkBytesReadGpsPositionData(GpsPositionData wrappedData, long bytesRead) {
        this.wrappedData = wrappedData;
        this.bytesRead = bytesRead;
    }

    @Override
    public void appendInfo(StringBuilder sb) {
        // A null wrapped record is skipped; otherwise its text comes first, then this object's own
        // base info, then the RXB byte count.
        if(wrappedData != null)
            wrappedData.appendInfo(sb);
        super.appendInfo(sb);
        sb.append("\nRXB: ");
        sb.append(SizePresenter.humanReadableByteCount(bytesRead, true));
    }
}
