/*
 * Defines what an import needs from its host: resource names and strings by id, predefined map
 * layer styles, raw text resources and progress reporting.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

public interface AMLDatabaseImportContext {
    public String getResourceEntryName(int resId);
    public String getStringResources(int resId);
    public List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions();
    public String getTextFromRawResources(int resId);

    void publishProgress(String string);
}
