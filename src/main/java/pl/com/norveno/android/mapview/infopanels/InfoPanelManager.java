/*
 * Creates the adapter for a given InfoPanelView, attaches it, and forwards add, update and remove
 * calls to it. Only updates are posted to the UI thread; add and remove change the adapter on the
 * caller's thread.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

/**
 * Klasa do obslugi info paneli, używa InfoPanelView do wyswietlenia
 */
public class InfoPanelManager {

    private final InfoPanelView infoPanelView;
    private final InfoPanelAdapter infoPanelAdapter;

    public InfoPanelManager(InfoPanelView view, Context context) {
        this.infoPanelView = view;
        infoPanelAdapter = new InfoPanelAdapter(context);
        view.setAdapter(infoPanelAdapter);
    }

    public InfoModel addInfoPanel(InfoModel infoPanel) {
        infoPanelAdapter.addItem(infoPanel);
        return infoPanel;
    }

    public void updateInfoPanel(final InfoModel infoPanel) {
        ((AppCompatActivity) infoPanelView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoPanelAdapter.updateItem(infoPanel);
            }
        });
    }

    public void removePanel(InfoModel infoPanel) {
        infoPanelAdapter.removeItem(infoPanel);
    }

}
