/*
 * Stores the info panel's expanded flag and per-holder panel states as booleans in one private
 * SharedPreferences file, with true returned when nothing is stored yet.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.content.Context;

/**
 * Klasa do przechowywania ustawien dot. info panelu.
 */
public class InfoPanelPersister {

    private static final String PKG_NAME = "info_panels";
    private static final String EXPANDED_KEY = "expanded";

    /**
     * apply writes asynchronously; a null expanded is unboxed and throws NullPointerException.
     */
    public static void persistExpanded(Context context, Boolean expanded) {
        context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(EXPANDED_KEY, expanded)
                .apply();
    }

    public static boolean isExpanded(Context context){
        return context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .getBoolean(EXPANDED_KEY, true);
    }

    /**
     * Holder names are keys in the same file as EXPANDED_KEY, so a holder named "expanded" would
     * share that value.
     */
    public static void persistPanelState(Context context, String ViewHolderName, Boolean state){
        context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ViewHolderName, state)
                .apply();
    }

    public static boolean getPanelState(Context context, String ViewHolderName){
        return context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .getBoolean(ViewHolderName, true);
    }
}
