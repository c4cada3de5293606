package pl.com.norveno.android.mapview.infopanels;

/**
 * Klasa nasluchująca  zakonczenia animacji info panelu
 */
public interface InfoPanelViewAnimationsListener {

    /**
     * Called once the list has slid fully off screen so the expand button can be shown.
     */
    void infoPanelOutOfScreen();
}
