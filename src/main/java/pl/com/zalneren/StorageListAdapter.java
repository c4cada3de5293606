/*
 * Binds stock rows for a StorageList screen, one row view per entry of the shared items list, and
 * attaches each row's interactions. getView fills a cached holder from the item's fields,
 * including the assortment colour, numbers, quantities, day count and a document number chosen by
 * the activity's stock mode. It then wires a tap that expands one row at a time, a long press that
 * opens a popup menu, and an info icon that opens the row's notes. The popup either returns the
 * row's forest address to the caller or adds a note, in full through StorageNoteActivity or
 * directly through addNoteWithoutComment, which reads wood and measure data via ORMLite, stores
 * the note and updates the list. selectedItem, detailsLayout, fullLayout and the static color
 * carry the expansion state between clicks.
 */
package pl.com.zalneren;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.dao.Dao;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.jalrovia.AppType;
import pl.com.jalrovia.Details;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.RecommendationDetails;
import pl.com.jalrovia.WoodStockMode;
import pl.com.jalrovia.activities.StorageNoteActivity;
import pl.com.jalrovia.notetypes.NoteType;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

/**
 * The type parameter is named StorageItem, which hides the concrete pl.com.zalneren.StorageItem
 * class inside this file; that is why every field read below casts items.get(position) to the
 * fully qualified class.
 */
public class StorageListAdapter<StorageItem> extends ArrayAdapter<StorageItem> {

    /**
     * detailsLayout and fullLayout point at the detail panel and body of the row currently
     * expanded by a tap; they are set only in the click listener and reused to collapse that row
     * on a later tap.
     */
    RelativeLayout detailsLayout;
    LinearLayout fullLayout;
    private final StorageList activity;
    private static final String TAG = StorageListAdapter.class.getSimpleName();
    /**
     * Same list instance handed to the superclass, so removals made in addNoteWithoutComment are
     * seen both by getCount here and by ArrayAdapter.
     */
    ArrayList<StorageItem> items = null;
    /**
     * Position of the expanded row, or -1 when no row is expanded; the click listener uses it to
     * choose between expanding, collapsing and switching.
     */
    public int selectedItem = -1;
    AppType appType = AppType.FULL;
    /**
     * Request codes passed to startActivityForResult: EDIT_NOTE when an existing note or note list
     * is opened from the info icon, ADD_NOTE when StorageNoteActivity is started from the popup.
     */
    static final int EDIT_NOTE = 1;
    static final int ADD_NOTE = 3;
    /**
     * Extra key under which the row's forest address is returned to the caller together with the
     * result code STORAGE_SHOW_MAP_POSITION.
     */
    public static final String ADDRESS_FORREST = "address_forest";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final int COLOR = Color.rgb(7, 112, 58);
    private static final String STOCK_OPTION_ALL = "ALL";
    public static final int STORAGE_SHOW_MAP_POSITION = 103;
    /**
     * Static, so shared by every adapter instance; holds the background colour read from the last
     * tapped view, and is reset to 0 (fully transparent) whenever a row is bound or collapsed.
     */
    private static int color = 0;
    protected static final String KEY_APP_TYPE = "key_app_type";

    /**
     * The context must be a StorageList, since it is cast to one and later used for stock mode,
     * filters, the list view and results; any other context fails here with ClassCastException.
     */
    public StorageListAdapter(Context context, ArrayList<StorageItem> data,
                              AppType appType) {
        super(context, R.layout.global_storage_list_row, data);
        this.activity = (StorageList) context;
        this.items = data;
        this.appType = appType;
    }

    @Override
    public int getCount() {
        // Counts come from items rather than from the superclass, which holds the same list, so
        // both agree.
        return items.size();
    }

    @Override
    public StorageItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an id shifts when an earlier item is removed.
        return position;
    }

    /**
     * View holder stored as the row's tag so inflation and findViewById run only when a new row
     * view is created, not on each rebind.
     */
    class StorageListHolder {
        public RelativeLayout layout;
        public LinearLayout fullLayout;
        public TextView tvAssortGroup;
        public TextView tvStorageAddress;
        public TextView tvSubStockNr;
        public TextView tvStorageListRowDate;
        public TextView tvStorageListRowNumberOdDays;
        public TextView tvStorageListRowDocumentType;
        public TextView tvStorageListRowDocumentTypeTiltle;
        public TextView tvStorageListRowLengthTitle;
        public TextView tvStorageListRowLength;
        public TextView tvStorageListRowDiameter;
        public TextView tvStorageListRowDiameterTilte;
        public TextView tvStorageListRowStorage;
        public TextView tvStorageListRowStorageSecond;
        public TextView tvStorageListRowStorageSecondTiltle;
        public TextView tvStorageListRowConversion;
        public TextView tvStorageListRowConversionTilte;
        public TextView tvStorageListRowEmpty;
        public TextView tvStorageListRowEmptyTiltle;
        public ImageView ivListInfo;

    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        final View view;
        StorageListHolder holder;
        final String stockNr, subStockNr;
        // Only a null convertView triggers inflation; recycled views already carry a holder in
        // their tag, which is read back afterwards for both paths.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row root's layout params are not resolved
            // against the list.
            view = inflater.inflate(R.layout.global_storage_list_row, null);
            holder = new StorageListHolder();
            holder.layout = (RelativeLayout) view
                    .findViewById(R.id.rlOnStorageListViewClickDetails);
            holder.fullLayout = (LinearLayout) view
                    .findViewById(R.id.llStorageListRowView);
            holder.tvAssortGroup = (TextView) view
                    .findViewById(R.id.tvAssortGroup);
            holder.tvStorageAddress = (TextView) view
                    .findViewById(R.id.tvStorageAddress);
            holder.tvSubStockNr = (TextView) view
                    .findViewById(R.id.tvSubStockNr);
            holder.tvStorageListRowDate = (TextView) view
                    .findViewById(R.id.tvStorageListRowDate);
            holder.tvStorageListRowNumberOdDays = (TextView) view
                    .findViewById(R.id.tvStorageListRowNumberOdDays);
            holder.tvStorageListRowDocumentType = (TextView) view
                    .findViewById(R.id.tvStorageListRowDocumentType);
            holder.tvStorageListRowDocumentTypeTiltle = (TextView) view
                    .findViewById(R.id.tvStorageListRowDocumentTypeTiltle);
            holder.tvStorageListRowLengthTitle = (TextView) view
                    .findViewById(R.id.tvStorageListRowLengthTitle);
            holder.tvStorageListRowLength = (TextView) view
                    .findViewById(R.id.tvStorageListRowLength);
            holder.tvStorageListRowDiameter = (TextView) view
                    .findViewById(R.id.tvStorageListRowDiameter);
            holder.tvStorageListRowDiameterTilte = (TextView) view
                    .findViewById(R.id.tvStorageListRowDiameterTilte);
            holder.tvStorageListRowStorage = (TextView) view
                    .findViewById(R.id.tvStorageListRowStorage);
            holder.tvStorageListRowStorageSecond = (TextView) view
                    .findViewById(R.id.tvStorageListRowStorageSecond);
            holder.tvStorageListRowStorageSecondTiltle = (TextView) view
                    .findViewById(R.id.tvStorageListRowStorageSecondTiltle);
            holder.tvStorageListRowConversion = (TextView) view
                    .findViewById(R.id.tvStorageListRowConversion);
            holder.tvStorageListRowConversionTilte = (TextView) view
                    .findViewById(R.id.tvStorageListRowConversionTilte);
            holder.tvStorageListRowEmpty = (TextView) view
                    .findViewById(R.id.tvStorageListRowEmpty);
            holder.tvStorageListRowEmptyTiltle = (TextView) view
                    .findViewById(R.id.tvStorageListRowEmptyTiltle);
            holder.ivListInfo = (ImageView) view
                    .findViewById(R.id.ivListInfo);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        holder = (StorageListHolder) view.getTag();
        // Every bind collapses the detail panel and clears the highlight, because a recycled view
        // may still show the state of the row it displayed before.
        holder.layout.setVisibility(View.GONE);
        color = 0;
        holder.fullLayout.setBackgroundColor(color);
        String assortCd;
        assortCd = ((pl.com.zalneren.StorageItem) items.get(position)).getAssortCd();
        holder.tvAssortGroup.setText(assortCd);
        // The first character of the assortment code picks the badge colour; W, S, M, K and Z each
        // have their own colour and any other letter falls back to the last one. An empty code
        // makes charAt(0) throw.
        char assort = assortCd.charAt(0);
        if (assort == 'W') {
            holder.tvAssortGroup.setBackgroundColor(Color
                    .parseColor("#CDAA7D"));
        } else if (assort == 'S') {
            holder.tvAssortGroup.setBackgroundColor(Color
                    .parseColor("#FFE4C4"));
        } else if (assort == 'M') {
            holder.tvAssortGroup.setBackgroundColor(Color
                    .parseColor("#B4EEB4"));
        } else if (assort == 'K') {
            holder.tvAssortGroup.setBackgroundColor(Color
                    .parseColor("#E0EEE0"));
        } else if (assort == 'Z') {
            holder.tvAssortGroup.setBackgroundColor(Color
                    .parseColor("#EEE685"));
        } else {
            holder.tvAssortGroup.setBackgroundColor(Color
                            .parseColor("#938600"));
        }
        //Length and empty fields hidden for assortment S3B
        if (assortCd.startsWith("S3B")) {
            holder.tvStorageListRowLengthTitle.setVisibility(View.GONE);
            holder.tvStorageListRowLength.setVisibility(View.GONE);
            holder.tvStorageListRowEmpty.setVisibility(View.GONE);
            holder.tvStorageListRowEmptyTiltle.setVisibility(View.GONE);
        } else {
            holder.tvStorageListRowLengthTitle.setVisibility(View.VISIBLE);
            holder.tvStorageListRowLength.setVisibility(View.VISIBLE);
            holder.tvStorageListRowEmpty.setVisibility(View.VISIBLE);
            holder.tvStorageListRowEmptyTiltle.setVisibility(View.VISIBLE);
        }

        // Builds "subStockNr  artNr" and colours everything from index 8 to the end; with an
        // eight-character sub-stock number that is the two spaces plus the article number, e.g.
        // "12345678  0042" colours "  0042". The text must be at least 8 characters long or
        // setSpan throws.
        subStockNr = ((pl.com.zalneren.StorageItem) items.get(position)).getSubStockNr();
        Spannable spanText = new SpannableString(subStockNr + "  "
                + ((pl.com.zalneren.StorageItem) items.get(position)).getArtNr());
        spanText.setSpan(new ForegroundColorSpan(COLOR), 8, spanText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.tvSubStockNr.setText(spanText);

        // Drops the first 8 characters of the forest address, appends six spaces and the stock
        // quantity in cubic metres, then colours the first 18 characters; the built text must be
        // at least 18 characters long for setSpan to accept that range.
        Spannable spanAdress = new SpannableString(((pl.com.zalneren.StorageItem) items.get(position))
                .getAdressForest().substring(8)
                + "      "
                + String.valueOf(((pl.com.zalneren.StorageItem) items.get(position)).getStockQty()) + " "
                + activity.getString(R.string.unit_m3));
        spanAdress.setSpan(new ForegroundColorSpan(COLOR), 0, 18,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.tvStorageAddress.setText(spanAdress);

        holder.tvStorageListRowDate.setText(((pl.com.zalneren.StorageItem) items.get(position)).getWoodDat());

        // Age in whole days between the wood date (yyyy-MM-dd, parsed as local midnight) and now;
        // integer division truncates, so 36 hours gives 1 and 47 hours still gives 1. If parsing
        // fails the count stays 0 and only a log entry is written.
        Date day = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Date woodDate = null;
        long dayCount = 0;
        try {
            woodDate = sdf.parse(((pl.com.zalneren.StorageItem) items.get(position)).getWoodDat());
            dayCount = (day.getTime() - woodDate.getTime()) / (24 * 60 * 60 * 1000);
        } catch (ParseException e) {
            Log.e(TAG, "Parse error");
        }
        // Exactly 1 takes the singular day string; 0 and every larger count take the plural one.
        if (dayCount == 1) {
            holder.tvStorageListRowNumberOdDays.setText(dayCount + " " + activity.getString(R.string.single_day));
        } else {
            holder.tvStorageListRowNumberOdDays.setText(dayCount + " " + activity.getString(R.string.multiple_days));
        }
        // In ROD stock mode the row shows the original document number under the ROD title; in any
        // other mode it shows the stock number under the WOD title.
        holder.tvStorageListRowDocumentTypeTiltle.setText(activity.getStorageStockMode() == WoodStockMode.ROD ?
                activity.getString(R.string.detailsRod) :
                activity.getString(R.string.detailsWod));

        holder.tvStorageListRowDocumentType.setText(activity.getStorageStockMode() == WoodStockMode.ROD ?
                ((pl.com.zalneren.StorageItem) items.get(position)).getOrigDocumentNr()
                : ((pl.com.zalneren.StorageItem) items.get(position)).getStockNr());

        // A non-positive length shows a bare "0" without unit, whereas a non-positive diameter
        // blanks both its value and its title.
        if (((pl.com.zalneren.StorageItem) items.get(position)).getTreeLength() > 0) {
            holder.tvStorageListRowLength.setText(String.valueOf(((pl.com.zalneren.StorageItem) items
                    .get(position)).getTreeLength()) + " " + activity.getString(R.string.unit_m));
        } else {
            holder.tvStorageListRowLength.setText("0");
        }

        if (((pl.com.zalneren.StorageItem) items.get(position)).getDM() > 0) {
            holder.tvStorageListRowDiameterTilte.setText(activity
                    .getString(R.string.tvStorageListRowDiameter));
            holder.tvStorageListRowDiameter.setText(String.valueOf(((pl.com.zalneren.StorageItem) items
                    .get(position)).getDM()) + " " + activity.getString(R.string.unit_cm));
        } else {
            holder.tvStorageListRowDiameter.setText("");
            holder.tvStorageListRowDiameterTilte.setText("");
        }

        // Three cases fill the second quantity slot: a positive conversion factor shows the factor
        // and the quantity divided by it, a positive log count shows that count, and otherwise the
        // slot is blanked. The last two cases also hide the conversion and empty fields, which
        // were made visible above for codes not starting with S3B.
        if (((pl.com.zalneren.StorageItem) items.get(position)).getUnitConvFactor() > 0) {
            holder.tvStorageListRowConversionTilte.setVisibility(View.VISIBLE);
            holder.tvStorageListRowConversion.setVisibility(View.VISIBLE);
            BigDecimal bd;
            // The quotient goes through String.valueOf so BigDecimal parses its decimal text, then
            // it is rounded half-up to two places; a quotient of 2.345 is shown as 2.35.
            bd = new BigDecimal(String.valueOf(((pl.com.zalneren.StorageItem) items.get(position))
                    .getStockQty()
                    / ((pl.com.zalneren.StorageItem) items.get(position)).getUnitConvFactor()))
                    .setScale(2, BigDecimal.ROUND_HALF_UP);

            holder.tvStorageListRowConversion.setText(String.valueOf(((pl.com.zalneren.StorageItem) items
                    .get(position)).getUnitConvFactor()));
            holder.tvStorageListRowStorageSecond.setText(bd + " " + activity.getString(R.string.unit_mp));
            holder.tvStorageListRowStorageSecondTiltle.setText(activity
                    .getString(R.string.tvStorageListMassMp));
        } else if (((pl.com.zalneren.StorageItem) items.get(position)).getStockLogQty() > 0) {
            holder.tvStorageListRowConversionTilte.setVisibility(View.GONE);
            holder.tvStorageListRowConversion.setVisibility(View.GONE);
            holder.tvStorageListRowEmpty.setVisibility(View.GONE);
            holder.tvStorageListRowEmptyTiltle.setVisibility(View.GONE);
            holder.tvStorageListRowStorageSecond.setText(String
                    .valueOf(((pl.com.zalneren.StorageItem) items.get(position)).getStockLogQty())
                    + activity.getString(R.string.units));
            holder.tvStorageListRowStorageSecondTiltle.setText(activity
                    .getString(R.string.tvStorageListWoodCount));
        } else {
            holder.tvStorageListRowConversionTilte.setVisibility(View.GONE);
            holder.tvStorageListRowConversion.setVisibility(View.GONE);
            holder.tvStorageListRowEmpty.setVisibility(View.GONE);
            holder.tvStorageListRowEmptyTiltle.setVisibility(View.GONE);
            holder.tvStorageListRowStorageSecond.setText("");
            holder.tvStorageListRowStorageSecondTiltle.setText("");
        }

        // Stock quantity is shown in cubic metres when positive and as a bare "0" otherwise.
        if (((pl.com.zalneren.StorageItem) items.get(position)).getStockQty() > 0) {
            holder.tvStorageListRowStorage.setText(String.valueOf(((pl.com.zalneren.StorageItem) items
                    .get(position)).getStockQty())
                    + " "
                    + activity.getString(R.string.unit_m3));
        } else {
            holder.tvStorageListRowStorage.setText("0");
        }

        // stockNr and subStockNr are final locals so the info icon listener below can capture them
        // to look up this row's notes.
        stockNr = ((pl.com.zalneren.StorageItem) items.get(position)).getStockNr();
        // Listeners are replaced on every bind, so a recycled view always acts on the position
        // captured by its newest anonymous classes.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popup = new PopupMenu(activity, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_storage_list, popup.getMenu());
                // When the notes-exchange feature is not ENABLED the first two menu entries are
                // hidden, which relies on the item order in popup_storage_list.
                if (!isNotesExchangeAviable()) {
                    popup.getMenu().getItem(0).setVisible(false);
                    popup.getMenu().getItem(1).setVisible(false);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Showing the object hands the row's full forest address back to the
                        // calling activity with result code STORAGE_SHOW_MAP_POSITION and closes
                        // this screen.
                        if (item.getItemId() == R.id.menuStorageShowObject) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra(ADDRESS_FORREST,
                                    ((pl.com.zalneren.StorageItem) items.get(position)).getAdressForest());
                            activity.setResult(STORAGE_SHOW_MAP_POSITION, returnIntent);
                            activity.finish();
                        } else {
                            // A row that already has notes asks for confirmation first; the Yes
                            // handler repeats the same two actions as the direct path below,
                            // chosen by the menu item that opened the dialog.
                            if (((pl.com.zalneren.StorageItem) items.get(position)).getNumberOfNotes() > 0) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                        activity);
                                alertDialog.setTitle(activity.getString(R.string.action_add_note));
                                alertDialog
                                        .setMessage(R.string.position_controlled_posfragment_alert);
                                alertDialog.setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (item.getItemId() == R.id.menuStorageAddNote) {
                                                    // StorageNoteActivity receives the row's
                                                    // identifiers, the database path, the stock mode as
                                                    // text and the option "ALL"; its result returns to
                                                    // the activity under ADD_NOTE, with the list
                                                    // position attached as an extra.
                                                    Intent intent = new Intent(activity,
                                                            StorageNoteActivity.class);
                                                    intent.putExtra("addressForest", ((pl.com.zalneren.StorageItem) items.get(position)).getAdressForest());
                                                    intent.putExtra("arodes_int_num", ((pl.com.zalneren.StorageItem) items.get(position)).getArodesIntNum());
                                                    intent.putExtra("dbPath", StorageList.getDbPath());
                                                    intent.putExtra("ROD", ((pl.com.zalneren.StorageItem) items.get(position)).getOrigDocumentNr());
                                                    intent.putExtra("WOD", ((pl.com.zalneren.StorageItem) items.get(position)).getStockNr());
                                                    intent.putExtra("subStockNr", ((pl.com.zalneren.StorageItem) items.get(position)).getSubStockNr());
                                                    intent.putExtra("stockMode", String.valueOf(activity.getStorageStockMode()));
                                                    intent.putExtra("stockOption", STOCK_OPTION_ALL);
                                                    intent.putExtra("numberOfNotesPosition", position);
                                                    activity.startActivityForResult(intent, ADD_NOTE);
                                                } else if (item.getItemId() == R.id.menuStorageAddWithoutComments) {
                                                    addNoteWithoutComment(position);
                                                }
                                                dialog.dismiss();

                                            }
                                        });
                                // Cancel only closes the dialog, so no note is added.
                                alertDialog.setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.create().show();
                            } else {
                                if (item.getItemId() == R.id.menuStorageAddNote) {
                                    Intent intent = new Intent(activity,
                                            StorageNoteActivity.class);
                                    intent.putExtra("addressForest", ((pl.com.zalneren.StorageItem) items.get(position)).getAdressForest());
                                    intent.putExtra("arodes_int_num", ((pl.com.zalneren.StorageItem) items.get(position)).getArodesIntNum());
                                    intent.putExtra("dbPath", StorageList.getDbPath());
                                    intent.putExtra("ROD", ((pl.com.zalneren.StorageItem) items.get(position)).getOrigDocumentNr());
                                    intent.putExtra("WOD", ((pl.com.zalneren.StorageItem) items.get(position)).getStockNr());
                                    intent.putExtra("subStockNr", ((pl.com.zalneren.StorageItem) items.get(position)).getSubStockNr());
                                    intent.putExtra("stockMode", String.valueOf(activity.getStorageStockMode()));
                                    intent.putExtra("stockOption", STOCK_OPTION_ALL);
                                    intent.putExtra("numberOfNotesPosition", position);
                                    activity.startActivityForResult(intent, ADD_NOTE);

                                } else if (item.getItemId() == R.id.menuStorageAddWithoutComments) {
                                    addNoteWithoutComment(position);
                                }
                            }
                        }
                        // Returning true marks every menu click as handled, including ids that
                        // match no branch.
                        return true;
                    }
                });
                popup.show();

                // Consumes the long press so the tap listener below does not also fire.
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Records the tapped view's background colour, when it is a plain colour, in the
                // shared static color field before any highlight changes.
                Drawable background = v.getBackground();
                if (background instanceof ColorDrawable)
                    color = ((ColorDrawable) background).getColor();

                // No row expanded: expand this one, grey its body, remember its views and
                // position, and scroll to it. The scroll is posted so it runs after the current
                // layout pass.
                if (selectedItem < 0) {

                    detailsLayout = (RelativeLayout) v
                            .findViewById(R.id.rlOnStorageListViewClickDetails);
                    fullLayout = (LinearLayout) v
                            .findViewById(R.id.llStorageListRowView);
                    detailsLayout.setVisibility(View.VISIBLE);
                    fullLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    selectedItem = position;

                    activity.getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            activity.getListView().smoothScrollToPosition(position);
                        }
                    });
                }

                else if (selectedItem == position
                        && detailsLayout.getVisibility() == View.VISIBLE) {
                    // Tapping the expanded row again collapses it, clears its highlight to 0 and
                    // resets selectedItem to -1.
                    detailsLayout.setVisibility(View.GONE);
                    color = 0;
                    fullLayout.setBackgroundColor(color);
                    selectedItem = -1;

                    activity.getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            activity.getListView().smoothScrollToPosition(position);
                        }
                    });

                }

                else {
                    // Tapping another row while one is expanded collapses the old row, gives its
                    // body the colour just read from the tapped view, then expands and greys the
                    // new row; with row 2 open, a tap on row 5 leaves selectedItem at 5. This
                    // branch also runs when selectedItem equals this position but its panel is no
                    // longer visible after a rebind, which re-expands the row.
                    detailsLayout.setVisibility(View.GONE);
                    fullLayout.setBackgroundColor(color);
                    detailsLayout = (RelativeLayout) v
                            .findViewById(R.id.rlOnStorageListViewClickDetails);
                    fullLayout = (LinearLayout) v
                            .findViewById(R.id.llStorageListRowView);
                    detailsLayout.setVisibility(View.VISIBLE);
                    fullLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    selectedItem = position;

                    activity.getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            activity.getListView().smoothScrollToPosition(position);
                        }
                    });

                }
            }
        });

        // The info icon shows only for rows with notes; its click opens the single note directly,
        // or a list of notes when there are several.
        if (((pl.com.zalneren.StorageItem) items.get(position)).getNumberOfNotes() > 0) {
            holder.ivListInfo.setVisibility(View.VISIBLE);
            holder.ivListInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id;
                    if (((pl.com.zalneren.StorageItem) items.get(position)).getNumberOfNotes() == 1) {
                        // The note id is looked up by stock and sub-stock number, its details are
                        // loaded, and the database is closed before any activity starts.
                        NotesDatabase db = new NotesDatabase(activity);
                        db.open();
                        id = db.getNoteId(stockNr, subStockNr);
                        NoteModel note = db.getNoteDetails(id);
                        db.close();

                        // A note opens in RecommendationDetails only when its type resolves
                        // through NoteType and isRecommendation agrees; otherwise it opens in
                        // Details, with the database path taken from the extras that started this
                        // activity.
                        if (NoteType.findTypeByRecommendationId(note.getNoteType()) != null
                                && isRecommendation(note)) {
                            Intent intent = new Intent(activity,
                                    RecommendationDetails.class);
                            intent.putExtra("noteID",
                                    note.getNoteID());
                            intent.putExtra(KEY_APP_TYPE,
                                    AppType.FULL.toString());
                            intent.putExtra("notePosition", position);
                            activity.startActivityForResult(intent, EDIT_NOTE);
                        } else {
                            Intent intent = new Intent(activity, Details.class);
                            intent.putExtra("dbPath", activity.getIntent()
                                    .getExtras().getString("dbPath"));
                            intent.putExtra("noteID", id);
                            intent.putExtra("notePosition", position);
                            activity.startActivityForResult(intent, EDIT_NOTE);
                        }
                    } else {
                        // Several notes open NotesForStorage with the note count, the adapter's
                        // app type and the list position.
                        Intent intent = new Intent(activity,
                                NotesForStorage.class);
                        intent.putExtra("stockNr", stockNr);
                        intent.putExtra("subStockNr", subStockNr);
                        intent.putExtra("numberOfNotes",
                                ((pl.com.zalneren.StorageItem) items.get(position)).getNumberOfNotes());
                        intent.putExtra(KEY_APP_TYPE, appType.toString());
                        intent.putExtra("listPosition", position);
                        activity.startActivityForResult(intent,
                                EDIT_NOTE);
                    }

                }

            });
        } else {
            holder.ivListInfo.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * A note owned by someone else (a positive owner different from the local owner id) counts as
     * a recommendation while it has no sync date; a note with owner 0 or less, or owned locally,
     * counts only once it has a sync date. Owner 7 with local owner 3 and no sync date gives true;
     * owner 3 with local owner 3 and no sync date gives false.
     */
    private boolean isRecommendation(NoteModel note) {
        if (note.getNoteOwner() > 0 &&
                note.getNoteOwner() != NoteSettingsPersister.getNotesOwnerID(getContext()))
            return note.getNoteSynchroDate() == null;
        else
            return note.getNoteSynchroDate() != null;
    }

	/**
	 * True only when the notes-exchange feature state equals ENABLED.
	 */
	private static boolean isNotesExchangeAviable() {
		return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
    }

    /**
     * Adds a "no remarks" note for the row without any user input, then updates the list in place.
     * The measure data comes from one raw SQL query; a SQLException is only logged and leaves the
     * list unchanged.
     */
    private void addNoteWithoutComment(final int position) {
        String whereForQuery;
        String whereValue;
        // The head table is matched on the original document number in ROD mode and on the stock
        // number otherwise, the same number the row displays.
        if (activity.getStorageStockMode() == WoodStockMode.ROD) {
            whereForQuery = "c_wood_head.orig_document_nr=?";
            whereValue = ((pl.com.zalneren.StorageItem) items.get(position)).getOrigDocumentNr();
        } else {
            whereForQuery = "c_wood_head.stock_nr=?";
            whereValue = ((pl.com.zalneren.StorageItem) items.get(position)).getStockNr();
        }
        DatabaseOpenHelper openHelper = new DatabaseOpenHelper(StorageList.getDbPath(), 17);
        try {
            Dao<FObjectMeasures, Integer> dao = openHelper.getDao(FObjectMeasures.class);
            // Columns come back in query order: 0 begin_qty, 1 stock_qty, 2 plan_pos, 3
            // plan_type_cd, 4 measure_cd; the left joins leave the measure columns null when no
            // matching measure row exists. Only the first result row is used.
            String query = "SELECT c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_head.plan_pos,f_object_measures.plan_type_cd,f_object_measures.measure_cd"
                    + " FROM c_wood_pos "
                    + "LEFT JOIN c_wood_head ON c_wood_pos.stock_nr=c_wood_head.stock_nr "
                    + "LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos "
                    + "WHERE c_wood_head.arodes_int_num=? AND " + whereForQuery
                    + " AND c_wood_pos.sub_stock_nr=?";
            String[] results = dao.queryRaw(query,
                    String.valueOf(((pl.com.zalneren.StorageItem) items.get(position)).getArodesIntNum()),
                    String.valueOf(whereValue),
                    String.valueOf(((pl.com.zalneren.StorageItem) items.get(position)).getSubStockNr()))
                    .getFirstResult();
            // Only the last 9 characters of plan_pos are stored, so plan_pos must be at least 9
            // characters long; a 12-character value keeps characters 3 to 11.
            String planPos = String.valueOf(results[2]);
            int planPosSize = planPos.length();

            NotesDatabase db = new NotesDatabase(activity);
            Date now = new Date();
            java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(DATE_FORMAT);

            db.open();
            // The note date is today as yyyy-MM-dd, and the note text is the stored no-remarks
            // text taken from the notes database.
            String currentDate = df.format(now);
            String note = db.getNoteWithoutRemarks();

            // Quantities are parsed from the query's text columns with Float.valueOf, and the
            // timber date comes from getDateOfTimber, which can be null.
            db.addNoteToStorage(((pl.com.zalneren.StorageItem) items.get(position)).getAdressForest(), note,
                    currentDate, "", planPos.substring(planPosSize - 9),
                    results[3], results[4], ((pl.com.zalneren.StorageItem) items.get(position)).getStockNr(),
                    ((pl.com.zalneren.StorageItem) items.get(position)).getOrigDocumentNr(),
                    ((pl.com.zalneren.StorageItem) items.get(position)).getSubStockNr(),
                    Float.valueOf(results[0]), Float.valueOf(results[1]),
                    ((pl.com.zalneren.StorageItem) items.get(position)).getArtNr(), true, "",
                    getDateOfTimber(openHelper, ((pl.com.zalneren.StorageItem) items.get(position)).getStockNr()));

            db.close();

            Toast.makeText(
                    activity,
                    activity.getString(R.string.note_for_storage_list_added) + " "
                            + ((pl.com.zalneren.StorageItem) items.get(position)).getSubStockNr(),
                    Toast.LENGTH_LONG).show();
            // If the list is filtered with Control set to the second control option, the row is
            // removed instead of counted; otherwise its note count is raised so the info icon
            // appears when the row is rebound. notifyDataSetChanged then redraws the rows.
            String controlOption = activity.getString(R.string.StorageFiltrControlOption2);
            if (activity.getStorageListFilter().containsKey("Control") && this.activity.getStorageListFilter().get("Control").equals(controlOption)) {
                items.remove(position);
            } else {
                ((pl.com.zalneren.StorageItem) items.get(position)).number_of_notes++;
            }
            notifyDataSetChanged();
        } catch (SQLException e) {
            Log.e(TAG, "Database query error");
        }
    }

    /**
     * Returns the original document date of the first wood head with this stock number as
     * yyyy-MM-dd, or null when none is found, its date is missing or the query fails.
     */
    private String getDateOfTimber(DatabaseOpenHelper openHelper, String stockNr) {
        String date = null;
        try {
            Dao<CWoodHead, String> woodHeadsDao = openHelper.getDao(CWoodHead.class);
            List<CWoodHead> woodHeads = woodHeadsDao.queryForEq("stock_nr", stockNr);
            if (woodHeads != null && !woodHeads.isEmpty() && woodHeads.get(0).getOrigDocumentDat() != null) {
                date = new SimpleDateFormat(DATE_FORMAT).format(woodHeads.get(0).getOrigDocumentDat());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return date;
    }
}
