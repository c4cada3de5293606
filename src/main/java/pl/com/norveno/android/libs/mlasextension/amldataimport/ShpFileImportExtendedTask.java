/*
 * Picks the import script resource for a shapefile by its base name. Each resource id in a fixed
 * list is turned into its entry name, the "aml_import_shp_" text is removed, and the rest is
 * compared with the requested name. A nested factory builds instances of this task, and
 * DEFAULT_FACTORY exposes it so that code creating tasks through a factory gets this lookup.
 */
package pl.com.norveno.android.libs.mlasextension.amldataimport;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTask;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

@SuppressWarnings("WeakerAccess")
public class ShpFileImportExtendedTask extends ShpFileImportTask {
    /**
     * Shared factory with no state of its own; each createTask call returns a new task.
     */
    public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new ShpFileImportExtendedTask.Factory();
    /**
     * Entries are searched in this order and the first one whose stripped name matches wins, so
     * stripped names should stay distinct.
     */
    private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS = {
            R.raw.aml_import_shp_bud_pol,
            R.raw.aml_import_shp_ciek_lin,
            R.raw.aml_import_shp_gen_pkt,
            R.raw.aml_import_shp_inz_pkt,
            R.raw.aml_import_shp_kom_lin,
            R.raw.aml_import_shp_komp_lin,
            R.raw.aml_import_shp_les_pol,
            R.raw.aml_import_shp_low_pkt,
            R.raw.aml_import_shp_nadl_pol,
            R.raw.aml_import_shp_od_pkt,
            R.raw.aml_import_shp_oddz_pol,
            R.raw.aml_import_shp_ol_pkt,
            R.raw.aml_import_shp_oprz_pkt,
            R.raw.aml_import_shp_os_p_pkt,
            R.raw.aml_import_shp_os_p_pol,
            R.raw.aml_import_shp_ow_pkt,
            R.raw.aml_import_shp_pnsw_pol,
            R.raw.aml_import_shp_ppoz_pkt,
            R.raw.aml_import_shp_sied_pol,
            R.raw.aml_import_shp_syt_pkt,
            R.raw.aml_import_shp_syt_pol,
            R.raw.aml_import_shp_tur_lin,
            R.raw.aml_import_shp_tur_pkt,
            R.raw.aml_import_shp_uzbr_lin,
            R.raw.aml_import_shp_szkic_lin,
            R.raw.aml_import_shp_szkic_pkt,
            R.raw.aml_import_shp_szkic_pol,
            R.raw.aml_import_shp_szkic_pnsw,
            R.raw.aml_import_shp_wydz_pol,
            R.raw.aml_import_shp_gr_pkt,
            R.raw.aml_import_shp_zreb_pol,
            R.raw.aml_import_shp_dzew_pol,
            R.raw.aml_import_shp_uzyt_pol,
            R.raw.aml_import_shp_oprz_pol,
            R.raw.aml_import_shp_g_droga,
            R.raw.aml_import_shp_g_obinfr,
            R.raw.aml_import_shp_g_siec,
            R.raw.aml_import_shp_g_urzadz
    };

    @Override
    protected Integer findImportScriptResIdByShpName(AMLDatabaseImportContext context, String shpName) {
        for (Integer resId: SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
            // replace removes every occurrence of the text, not only a leading one; for example,
            // entry "aml_import_shp_g_droga" becomes "g_droga".
            String actualShpName = context.getResourceEntryName(resId).replace("aml_import_shp_", "");
            if (StringUtils.equals(actualShpName, shpName)) return resId;
        }
        // No listed script matches, so the caller receives null.
        return null;
    }


    /**
     * Only reachable through DEFAULT_FACTORY, since the class is private.
     */
    private static class Factory extends ShpFileImportTaskFactory {
        protected Factory() { }

        @Override
        public ShpFileImportTask createTask() {
            return new ShpFileImportExtendedTask();
        }
    }
}
