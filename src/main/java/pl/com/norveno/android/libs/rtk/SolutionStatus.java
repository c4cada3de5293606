package pl.com.norveno.android.libs.rtk;

/**
 * Represents state obtained from rtk server.
 */
public enum SolutionStatus {
    /**
     * Order is significant if native code or callers map these by ordinal.
     */
    NONE,
    FIX,
    FLOAT,
    SBAS,
    DGPS,
    SINGLE,
    PPP,
    DR;

    private SolutionStatus(){
    }
}
