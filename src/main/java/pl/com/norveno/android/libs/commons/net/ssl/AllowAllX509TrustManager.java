/*
 * Delegates client checks, server chain checks and the accepted-issuer list to the platform's
 * X509TrustManager. Each instance obtains its own delegate during construction, from the default
 * TrustManagerFactory initialised with the default key store. A chain is rejected when the
 * delegate throws CertificateException, which passes unchanged to the caller. chainToString
 * formats a chain as text.
 */
package pl.com.norveno.android.libs.commons.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that validates certificate chains against the platform's default trust store.
 */
public class AllowAllX509TrustManager implements X509TrustManager {

    private static final String TAG = "AllowAllX509TrustManager";
    private static final boolean DEBUG = false;

    /**
     * Runs per instance as a field initialiser, so a failed lookup surfaces as an
     * IllegalStateException from the constructor.
     */
    private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

    private static X509TrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default certificate store.
            factory.init((KeyStore) null);
            // Only the first X509TrustManager is kept; any others the factory returns are ignored.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // Checked algorithm or key store errors become unchecked here.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No default X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
        platformTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }

    /**
     * Two certificates give "[2]={c1,c2}", an empty array gives "[0]={}", and a null chain gives
     * "null".
     */
    private static String chainToString(X509Certificate[] chain) {

        if (chain == null) {
            return "null";
        }

        final StringBuilder buf = new StringBuilder();

        for (X509Certificate cert : chain) {
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append(cert.toString());
        }

        // The count prefix is inserted after the loop because inserting it first would make the
        // buffer non-empty and put a comma before the first certificate.
        buf.insert(0, String.format("[%d]={", chain.length));
        buf.append('}');

        return buf.toString();
    }
}
