/*
 * Keeps the monitoring server's login, password, address, port and a user-changed flag in one
 * private SharedPreferences file, and builds server and login URLs from them. Each getter reads
 * one key and each setter writes one key with commit(), which writes synchronously, so a value is
 * stored before the setter returns. getServerAddress splits the stored address into scheme, host
 * and path and rebuilds it with the stored port. getLoginUrl appends the formatted login query to
 * that result. An unset port reads as -1, which java.net.URL treats as the protocol's default
 * port, so the rebuilt address then carries no explicit port.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import pl.com.norveno.android.libs.mlasextension.R;

public class MonitoringLoginCredentialsPersister {

    /**
     * Name of the preferences file every accessor opens, so the settings dialog and URL builders
     * read and write the same values.
     */
    private static final String PKG_NAME = "pl.com.norveno.android.dpnServerLoginCredentials";
    private static final String SERVER_LOGIN_KEY = "serverLoginKey";
    private static final String SERVER_PASS_KEY = "serverPassKey";
    private static final String SERVER_ADDRESS_KEY = "serverAddressKey";
    private static final String SERVER_PORT_KEY = "serverPortKey";
    /**
     * Boolean flag that the settings dialog sets to true when the user confirms saving a different
     * login or address.
     */
    private static final String USER_CHANGED_KEY = "userChangedKey";



    public static String getServerAddress(Context ctx) throws MalformedURLException {

        String serverAddress = getServerAddressString(ctx);

        String protocol;

        if (serverAddress.startsWith("http://")) {
            serverAddress = serverAddress.replace("http://", "");
            protocol = "http";
        } else {
            serverAddress = serverAddress.replace("https://", "");
            protocol = "https";
        }


        String path="";
        // Everything from the first slash on becomes the URL path, and the leading slash is kept
        // here because the URL constructor's file argument is joined directly after the port.
        if(serverAddress.indexOf('/')!=-1){
            String host = serverAddress.substring(0,serverAddress.indexOf('/'));
            // Removing the host text leaves the remainder, and the next step cuts it back to its
            // first slash.
            path = serverAddress.replace(host,"");
            serverAddress=host;
            path=path.substring(path.indexOf('/'),path.length());
        }

        // A stored port of -1 yields a URL without a port part; any other value is written after
        // the host.
        URL url = new URL(protocol, serverAddress, getServerPort(ctx), path);
        return url.toString();
    }

    /**
     * The server address followed by the login query, which takes the login and then the password,
     * both URL-encoded; callers turn their client's own URL encoding off, which would decode them
     * again. Returns null when the stored server address cannot be read.
     */
    public static String getLoginUrl(Context ctx) {
        String urlQuery = String.format(Locale.ENGLISH, ctx.getString(R.string.measure_login_url),
                Uri.encode(getServerLoginString(ctx)), Uri.encode(getServerPassString(ctx)));
        try {
            return getServerAddress(ctx) + urlQuery;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns -1 when no port was ever saved; the dialog shows that as an empty field.
     */
    public static Integer getServerPort(Context ctx) {
        SharedPreferences sharedRef = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return sharedRef.getInt(SERVER_PORT_KEY, -1);
    }

    /**
     * Auto-unboxes the Integer, so passing null throws a NullPointerException.
     */
    public static void setServerPort(Context ctx, Integer port) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(SERVER_PORT_KEY, port);
        editor.commit();
    }

    /**
     * Null until an address has been saved.
     */
    public static String getServerAddressString(Context ctx) {
        SharedPreferences sharedRef = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return sharedRef.getString(SERVER_ADDRESS_KEY, null);
    }

    public static void setServerAddressString(Context ctx, String address) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SERVER_ADDRESS_KEY, address);
        editor.commit();
    }

    /**
     * Null until a login has been saved.
     */
    public static String getServerLoginString(Context ctx) {
        SharedPreferences sharedRef = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return sharedRef.getString(SERVER_LOGIN_KEY, null);
    }

    public static void setServerLoginString(Context ctx, String login) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SERVER_LOGIN_KEY, login);
        editor.commit();
    }

    /**
     * Null until a password has been saved; getLoginUrl encodes this value into the query.
     */
    public static String getServerPassString(Context ctx) {
        SharedPreferences sharedRef = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return sharedRef.getString(SERVER_PASS_KEY, null);
    }

    public static void setServerPassString(Context ctx, String pass) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SERVER_PASS_KEY, pass);
        editor.commit();
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public static boolean getUserChangeState(Context ctx) {
        SharedPreferences sharedRef = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return sharedRef.getBoolean(USER_CHANGED_KEY,  false);
    }

    public static void setUserChangeState(Context ctx, boolean operation) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(USER_CHANGED_KEY,  operation);
        editor.commit();
    }
}
