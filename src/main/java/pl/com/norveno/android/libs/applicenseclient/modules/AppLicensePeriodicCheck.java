/*
 * Each checkIt call starts a new thread that runs registerLicense(true), so the caller never
 * blocks.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

public class AppLicensePeriodicCheck {

    public static void checkIt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLicenseRegistrationModule.getInstance().registerLicense(true);
            }
        }).start();
    }
}
