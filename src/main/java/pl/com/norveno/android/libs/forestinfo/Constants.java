/*
 * Holds the shared string keys and tab tags for the forest information screens, plus one numeric
 * threshold. ForestInfoActivity uses the tabForestInfo*Tag values as the tags of its drawer
 * entries. It also compares a string extra against those values to choose the section that opens
 * first. At runtime only the string values matter, so renaming a constant changes nothing, while
 * changing a value breaks any code that compares against the old string.
 */
package pl.com.norveno.android.libs.forestinfo;

/**
 * Has only static final fields. Compile-time String constants are copied into the classes that use
 * them, so a changed value reaches dependent code only after that code is recompiled.
 */
public class Constants
{
    /**
     * This section comes first in the activity's drawer when an arod is shown. It is also the
     * section chosen for both address forest search types.
     */
    public static final String tabForestInfoInventoryTag = "tab_forest_info_inventory";
    /**
     * When the activity is opened by evidence id instead of arod id, this is the only section in
     * the drawer.
     */
    public static final String tabForestInfoEvidenceTag = "tab_forest_info_evidence";
    /**
     * Plan system, wood stock and sketch appear only outside the SLPD app type. Work, plan
     * project, ord and szac appear only in FULL. Notes appears only when the notes exchange
     * feature is enabled.
     */
    public static final String tabForestInfoPlanSystemTag = "tab_forest_info_plan_system";
    public static final String tabForestInfoWorkTag = "tab_forest_info_work";
    public static final String tabForestInfoWoodStockTag = "tab_forest_info_wood_stock";
    public static final String tabForestInfoPlanProjectTag = "tab_forest_info_plan_project";
    public static final String tabForestInfoOrdTag = "tab_forest_info_ord";
    public static final String tabForestInfoSzacTag = "tab_forest_info_szac";
    public static final String tabForestInfoSketchTag = "tab_forest_info_sketch";
    public static final String tabForestInfoNotesTag = "tab_forest_info_notes";

    /**
     * These are the tabs inside the inventory section, named by the section prefix the same way as
     * the groups below.
     */
    public static final String tabInventorySetTag = "tab_inventory_set";
    public static final String tabInventoryParcelTag = "tab_inventory_parcel";
    public static final String tabInventoryPnswTag = "tab_inventory_pnsw";
    public static final String tabInventorySubareaTag = "tab_inventory_subarea";
    public static final String tabInventoryHabitatTag = "tab_inventory_habitat";
    public static final String tabInventoryHistTag = "tab_inventory_hist";
    public static final String tabInventoryLmpTag = "tab_inventory_lmp";
    public static final String tabInventoryPhenomenaTag = "tab_inventory_phenomena";
    public static final String tabInventoryArodStoreyTag = "tab_inventory_arod_storey";
    public static final String tabInventoryCuesTag = "tab_inventory_cues";

    public static final String tabPlanSystemActivityTag = "tab_plan_system_activity";
    public static final String tabPlanSystemInspectionTag = "tab_plan_system_inspection";
    public static final String tabPlanSystemMaterialTag = "tab_plan_system_material";
    public static final String tabPlanSystemProductsTag = "tab_plan_system_products";
    public static final String tabPlanSystemInfoTag = "tab_plan_system_info";

    public static final String tabPlanProjectActivityTag = "tab_plan_project_activity";
    public static final String tabPlanProjectMaterialTag = "tab_plan_project_material";
    public static final String tabPlanProjectProductsTag = "tab_plan_project_products";

    public static final String tabEvidenceForestriesTag = "tab_evidence_parcel_forestries";
    public static final String tabEvidenceParcelOwnersTag = "tab_evidence_parcel_owners";
    public static final String tabEvidenceParcelLandUseTag = "tab_evidence_parcel_land_use";

    public static final String tabWoodStockSpeciesTag = "tab_wood_stock_species";
    public static final String tabWoodStockAssortTag = "tab_wood_stock_assort";
    public static final String tabWoodStockArticleTag = "tab_wood_stock_article";
    public static final String tabWoodStockPosTag = "tab_wood_stock_pos";
    public static final String tabWoodStockExpendTag = "tab_wood_stock_expend";

    public static final String tabNoteInventoryTag = "tab_note_inventory";
    public static final String tabNotePlanSystemTag = "tab_note_plan_system";
    public static final String tabNoteWoodStockTag = "tab_note_wood_stock";
    public static final String tabNoteWorkTag = "tab_note_work";
    public static final String tabNotePlanProjectTag = "tab_note_plan_project";

    public static final String tabOrdZlecTag = "tab_ord_zlec";
    public static final String tabOrdZestTag = "tab_ord_zest";

    public static final String tabSzacMassTag = "tab_szac_mass";
    public static final String tabSzacParcelTag = "tab_szac_parcel";
    public static final String tabSzacDescTag = "tab_szac_desc";
    public static final String tabSzacInfoTag = "tab_szac_info";
    public static final String tabSzacUsesTag = "tab_szac_uses";

    /**
     * The sketch tags follow, split into a renewal group and a cutting group, each with its own
     * header tag.
     */
    public static final String tabSketchNatureConservation = "tab_sketch_nature_conservation"; //Ochrona przyrody
    public static final String tabSketchRenewalHeaderTag = "tab_sketch_renewal_header";
    public static final String tabSketchRenewalArtificialTag = "tab_sketch_renewal_artificial";
    public static final String tabSketchRenewalNaturalTag = "tab_sketch_renewal_natural";
    public static final String tabSketchRenewalBiocenoticSpeciesTag = "tab_sketch_renewal_biocenotic_species";
    public static final String tabSketchRenewalLeftOrExistingTag = "tab_sketch_renewal_left_or_existing"; // Pozostawiony albo istniejący
    public static final String tabSketchCuttingHeaderTag = "tab_sketch_cutting_header"; // Rąbanie
    /**
     * The cutting tags have values that start with tab_sketch_renewal_. Code that groups tags by
     * value prefix would therefore place them with the renewal tags, not with
     * tabSketchCuttingHeaderTag.
     */
    public static final String tabSketchCuttingPlannedForExecutionTag = "tab_sketch_renewal_planned_for_execution"; // Przewidziane do wykonania
    public static final String tabSketchCuttingRemovedAsPartOfCutsTag = "tab_sketch_renewal_removed_as_part_of_cuts"; // Wycięte w ramach cięć
    public static final String tabSketchCuttingLeftToRenewalTag = "tab_sketch_renewal_left_to_renewal";
    public static final String tabSketchCuttingLeftExistingTag = "tab_sketch_renewal_left_existing"; // istniejące

    public static final String keyForestInfoFragment = "key_forest_info";

    /**
     * There is one key per section plus one for search. There is no key for the work section, and
     * the order differs from the tabForestInfo*Tag group above.
     */
    public static final String keyInventoryTab = "key_inventory";
    public static final String keyEvidenceTab = "key_evidence";
    public static final String keyPlanSystemTab = "key_plan_system";
    public static final String keyWoodStockTab = "key_wood_stock";
    public static final String keyPlanProjectTab = "key_plan_project";
    public static final String keyOrdTab = "key_ord";
    public static final String keySzacTab = "key_szac";
    public static final String keySketchTab = "key_sketch";
    public static final String keyNoteTab = "key_note";
    public static final String keySearchTab = "key_search";

    //tag dla szukania
    public static final String tabSearchSiteTag = "tab_search_site";
    /**
     * In this group, only the natural protection value lacks the tab_search_ prefix that the other
     * search tags share.
     */
    public static final String tabSearchSubareaTag = "tab_search_subarea";
    public static final String tabSearchStoreysTag = "tab_search_storeys";
    public static final String tabSearchNaturalProtectionTag = "tab_natural_protection";
    public static final String tabSearchCueTag = "tab_search_cue";
    public static final String tabSearchSpeciesTag = "tab_search_species";

    /**
     * This is the key for an address forest value. ForestInfoActivity separately treats two
     * address forest search types as requests to open the inventory section.
     */
    public static final String keyAddressForest = "key_address_forest";

    /**
     * The value is larger than Integer.MAX_VALUE, so it must be a long literal. An int compared
     * with it is widened to long first.
     */
    public static final long intNumBaseThreshold = 10000000000L;
}
