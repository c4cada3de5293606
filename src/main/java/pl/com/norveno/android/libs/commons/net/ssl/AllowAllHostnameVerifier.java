/*
 * Checks each hostname with the platform's default HostnameVerifier, which is captured once.
 */
package pl.com.norveno.android.libs.commons.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Verifies hostnames with the platform's default hostname verifier.
 */
public class AllowAllHostnameVerifier implements HostnameVerifier {

    /**
     * Captured when the class initialises, so later HttpsURLConnection.setDefaultHostnameVerifier
     * calls do not affect it.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
                return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
