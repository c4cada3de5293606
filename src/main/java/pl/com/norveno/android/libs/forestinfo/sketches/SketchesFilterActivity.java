/*
 * Lets the user edit a sketch list filter and returns it to the calling activity as result extras.
 * The filter comes in as a parcelable SketchFilter plus two string lists, either from the intent
 * extras or, after recreation, from saved state. loadFilter copies it into plain fields, and
 * onCreate then shows each value in a text view with a clear icon that is visible only while the
 * value is set. Tapping a view opens a single-choice dialog or a date picker; the choice is
 * written both to the field and to the view, and the fields are what save reports. Department,
 * section and subarea form a cascade built from fixed substrings of the address list, so changing
 * or clearing a higher level clears and disables the levels below it. Save checks the date range
 * and finishes with RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
package pl.com.norveno.android.libs.forestinfo.sketches;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

import pl.com.norveno.android.libs.commons.dialogs.DatePickerFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.sketches.adapters.SketchFilter;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;

/**
 * One click listener serves every picker, clear icon and button; onClick routes on the view id, so
 * a new control needs both a setOnClickListener call in onCreate and a branch there.
 */
public class SketchesFilterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Extra key for the SketchFilter to edit, used both in the starting intent and in the saved
     * instance state.
     */
    public static final String SKETCH_FILTER = "sketchFilter";
    /**
     * Key for the list of choices offered in the author dialog.
     */
    public static final String STATUS_VALUES = "statusValues";
    /**
     * Key for the address list behind the cascade dialogs; every entry must be at least 25
     * characters long, because those dialogs cut fixed substrings out of it.
     */
    public static final String ADDRESS_VALUES = "addressValues";
    Button bSave;
    Button bCancel;
    TextView tvDateFrom;
    ImageView bClearDateFrom;
    TextView tvDateTo;
    ImageView bClearDateTo;
    TextView tvFilterDepartment;
    ImageView bClearDepartment;
    TextView tvFilterSection;
    ImageView bClearSection;
    TextView tvFilterWydzielenia;
    ImageView bClearWydzielenia;
    TextView tvSketchType;
    ImageView bClearFilterSketchType;
    TextView tvSketchState;
    ImageView bClearFilterSketchState;
    TextView tvStanKontroli;
    /**
     * Clear icon for the control state picker, tvStanKontroli.
     */
    ImageView bClearNoteType;
    TextView tvFilterSketchAuthor;
    /**
     * Clear icon for the author picker, tvFilterSketchAuthor.
     */
    ImageView bClearNoteStatus;

    /**
     * Text filter values. An empty string means no constraint, and it is what the clear icons
     * write back. loadFilter can replace these with whatever the incoming filter holds, including
     * null; the display code in onCreate checks them through StringUtils.isNullOrEmpty.
     */
    String filterDateFrom = _EMPTY_;
    String filterDateTo = _EMPTY_;
    String filterDepartment = _EMPTY_;
    String filterSection = _EMPTY_;
    String filterWydzielenia = _EMPTY_;
    String filterAuthor = _EMPTY_;
    /**
     * Enum filter values; null means no constraint. Dialog picks set them through the
     * label-matching setters further down, not directly.
     */
    SketchFilter.ControlState controllState = null;
    ListItemSketch.Type sketchType = null;
    ListItemSketch.ControlType sketchState = null;

    private static final String _EMPTY_ = "";

    /**
     * Choice lists built from string resources in onCreate. Their label text is what
     * setSketchType, setSketchState and setControllState map back to enum values, and indexOf on
     * them preselects the current row.
     */
    ArrayList<String> sketchTypes;
    ArrayList<String> sketchStates;
    ArrayList<String> stanKontroli;

    /**
     * Choices supplied by the caller: statusValues feeds the author dialog and addresValues the
     * three address dialogs. Nothing in this class fills them, so they must come from the intent
     * or saved state before those dialogs are opened.
     */
    ArrayList<String> statusValues;
    ArrayList<String> addresValues;
    ArrayList<String> recomendationOptions;
    TextView tvFilterRecommendation;
    ImageView bClearRecommendation;
    /**
     * Filter received from the intent or saved state; it is only read by loadFilter, and later
     * edits live in the fields, not here.
     */
    private SketchFilter sketchFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sketch_filter);
        // Intent extras seed the screen only on first creation. After recreation the saved state
        // is used instead, so edits made before recreation are not replaced by the caller's
        // original filter.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && savedInstanceState == null) {
            if (bundle.containsKey(SKETCH_FILTER)) {
                sketchFilter = bundle.getParcelable(SKETCH_FILTER);
            }
            if (bundle.containsKey(STATUS_VALUES)) {
                statusValues = bundle.getStringArrayList(STATUS_VALUES);
            }
            if (bundle.containsKey(ADDRESS_VALUES)) {
                addresValues = bundle.getStringArrayList(ADDRESS_VALUES);
            }
        } else if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SKETCH_FILTER)) {
                sketchFilter = savedInstanceState.getParcelable(SKETCH_FILTER);
            }
            if (savedInstanceState.containsKey(STATUS_VALUES)) {
                statusValues = savedInstanceState.getStringArrayList(STATUS_VALUES);
            }
            if (savedInstanceState.containsKey(ADDRESS_VALUES)) {
                addresValues = savedInstanceState.getStringArrayList(ADDRESS_VALUES);
            }
        }

        // The fields must be loaded before the views are filled below, because every view takes
        // its text from the getters.
        if (sketchFilter != null) {
            loadFilter(sketchFilter);
        }

        tvDateFrom = findViewById(R.id.tvFiltrControlDateFrom);
        tvDateFrom.setOnClickListener(this);
        tvDateTo = findViewById(R.id.tvFiltrControlDateTo);
        tvDateTo.setOnClickListener(this);
        tvFilterDepartment = findViewById(R.id.tvFilterDepartment);
        tvFilterDepartment.setOnClickListener(this);

        tvFilterSection = findViewById(R.id.tvFilterSection);
        tvFilterSection.setOnClickListener(this);
        tvFilterWydzielenia = findViewById(R.id.tvFilterWydzielenia);
        tvFilterWydzielenia.setOnClickListener(this);

        // Order affects only how the dialog lists these labels; a pick is mapped back by its text,
        // not by its position.
        sketchTypes = new ArrayList<>();
        sketchTypes.add(getString(R.string.sketch_filter_type_renew));
        sketchTypes.add(getString(R.string.sketch_filter_type_cut));

        sketchStates = new ArrayList<>();
        sketchStates.add(getString(R.string.sketch_filter_to_control));
        sketchStates.add(getString(R.string.sketch_filter_to_approve));
        sketchStates.add(getString(R.string.sketch_filter_approved));

        tvSketchType = findViewById(R.id.tvSketchType);
        tvSketchType.setOnClickListener(this);
        tvSketchState = findViewById(R.id.tvStatusSzkicu);
        tvSketchState.setOnClickListener(this);

        stanKontroli = new ArrayList<>();
        // Control state labels come from each enum constant's own stringRes, the same lookup used
        // when the saved state is shown again further down.
        stanKontroli.add(getString(SketchFilter.ControlState.CONTROLLED.stringRes));
        stanKontroli.add(getString(SketchFilter.ControlState.UNCONTROLLED.stringRes));

        tvStanKontroli = findViewById(R.id.tvStanKontroli);
        tvStanKontroli.setOnClickListener(this);

        tvFilterSketchAuthor = findViewById(R.id.tvFilterSketchAuthor);
        tvFilterSketchAuthor.setOnClickListener(this);

        // Save may keep the screen open if the dates are out of order; cancel always finishes.
        bSave = findViewById(R.id.bSaveFiltrGeneral);
        bSave.setOnClickListener(this);
        bCancel = findViewById(R.id.bCancelFiltrGeneral);
        bCancel.setOnClickListener(this);

        bClearDateFrom = findViewById(R.id.bClearFiltrControlDateFrom);
        bClearDateFrom.setOnClickListener(this);
        // Here the view still holds only its layout text. The loaded date is set further down, and
        // the watcher registered next is what shows the icon then.
        if (!tvDateFrom.getText().toString().isEmpty()) {
            bClearDateFrom.setVisibility(View.VISIBLE);
        }
        // Copies every text change into filterDateFrom, including the setText call below and any
        // text the date picker puts into the view. The watcher only ever shows the clear icon;
        // hiding it is done by the clear branch in onClick.
        tvDateFrom.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setFilterDateFrom(s.toString());
                if (!tvDateFrom.getText().toString().isEmpty()) {
                    bClearDateFrom.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        bClearDateTo = findViewById(R.id.bClearFiltrControlDateTo);
        bClearDateTo.setOnClickListener(this);
        // Keeps filterDateTo in step with the view text, in the same way as the from-date watcher
        // above.
        tvDateTo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setFilterDateTo(s.toString());
                if (!tvDateTo.getText().toString().isEmpty()) {
                    bClearDateTo.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        bClearDepartment = findViewById(R.id.bClearFilterDepartment);
        bClearDepartment.setOnClickListener(this);
        bClearSection = findViewById(R.id.bClearFilterSection);
        bClearSection.setOnClickListener(this);
        bClearWydzielenia = findViewById(R.id.bClearFilterWydzielenia);
        bClearWydzielenia.setOnClickListener(this);
        bClearNoteType = findViewById(R.id.bClearFilterNotetype);
        bClearNoteType.setOnClickListener(this);
        bClearFilterSketchType = findViewById(R.id.bClearFilterSketchType);
        bClearFilterSketchType.setOnClickListener(this);
        bClearFilterSketchState = findViewById(R.id.bClearFilterStatusSzkicu);
        bClearFilterSketchState.setOnClickListener(this);
        bClearNoteStatus = findViewById(R.id.bClearFilterNoteStatus);
        bClearNoteStatus.setOnClickListener(this);

        // Setting the dates here fires the watchers registered above. They write the same value
        // back into the fields and show the clear icons when the text is not empty.
        tvDateFrom.setText(getFilterDateFrom());
        tvDateTo.setText(getFilterDateTo());
        tvFilterDepartment.setText(getFilterDepartment());
        // Section and subarea stay disabled until the level above them has a value, the same
        // cascade rule that onClick keeps.
        if (!StringUtils.isNullOrEmpty(getFilterDepartment())) {
            bClearDepartment.setVisibility(View.VISIBLE);
            tvFilterSection.setEnabled(true);
        }
        tvFilterSection.setText(getFilterSection());
        if (!StringUtils.isNullOrEmpty(getFilterSection())) {
            bClearSection.setVisibility(View.VISIBLE);
            tvFilterWydzielenia.setEnabled(true);
        }
        tvFilterWydzielenia.setText(getFilterWydzielenia());
        if (!StringUtils.isNullOrEmpty(getFilterWydzielenia())) {
            bClearWydzielenia.setVisibility(View.VISIBLE);
        }
        tvFilterSketchAuthor.setText(getFilterAuthor());
        if (!StringUtils.isNullOrEmpty(getFilterAuthor())) {
            bClearNoteStatus.setVisibility(View.VISIBLE);
        }

        // Shows the label of the stored ControlState, or nothing when no control state is set.
        tvStanKontroli.setText(getControllState() == null ? "" : getString(getControllState().stringRes));
        if (getControllState() != null) {
            bClearNoteType.setVisibility(View.VISIBLE);
        }
        // ZREBOWY is shown with the cut label and every other non-null type with the renew label,
        // matching how setSketchType maps those labels back.
        tvSketchType.setText(getSketchType() == null ? "" : getString(
                ListItemSketch.Type.ZREBOWY.equals(getSketchType()) ? R.string.sketch_filter_type_cut : R.string.sketch_filter_type_renew));
        // Turns the stored ControlType back into the label the state dialog offers, so indexOf in
        // onClick can preselect it. A value outside the three handled cases shows no text.
        if (getSketchState() != null)
            switch (getSketchState()) {
                case TO_CONTROL:
                    tvSketchState.setText(getString(R.string.sketch_filter_to_control));
                    break;
                case TO_APPROVE:
                    tvSketchState.setText(getString(R.string.sketch_filter_to_approve));
                    break;
                case APPROVED:
                    tvSketchState.setText(getString(R.string.sketch_filter_approved));
                    break;
                default:
                    tvSketchState.setText("");
            }
        if (getSketchType() != null) {
            bClearFilterSketchType.setVisibility(View.VISIBLE);
        }
        if (getSketchState() != null) {
            bClearFilterSketchState.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Packs the current fields into an Intent under the same keys startFilter returns.
        // SketchFilter.of then turns them into the parcelable that onCreate reads back through
        // loadFilter on recreation.
        Intent intent = new Intent();
        intent.putExtra("insert_date_f", getFilterDateFrom());
        intent.putExtra("insert_date_t", getFilterDateTo());
        intent.putExtra("forestry", getFilterDepartment());
        intent.putExtra("compartment", getFilterSection());
        intent.putExtra("subarea", getFilterWydzielenia());
        intent.putExtra("author", getFilterAuthor());
        intent.putExtra("controlState", getControllState());
        intent.putExtra("type", getSketchType() == null ? null : getSketchType().toString());
        intent.putExtra("state", getSketchState() != null ? getSketchState().toString() : null);
        intent.putExtra(STATUS_VALUES, statusValues);
        intent.putExtra(ADDRESS_VALUES, addresValues);

        outState.putParcelable(SKETCH_FILTER, SketchFilter.of(intent));
        // onCreate restores the value lists straight from the saved state
        outState.putStringArrayList(STATUS_VALUES, statusValues);
        outState.putStringArrayList(ADDRESS_VALUES, addresValues);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies every filter member straight into the fields with no checks, so null members arrive
     * as null fields.
     */
    private void loadFilter(SketchFilter filter) {
        filterDateFrom = filter.dateFrom;
        filterDateTo = filter.dateTo;
        filterDepartment = filter.forestry;
        filterSection = filter.compartment;
        filterWydzielenia = filter.subarea;
        controllState = filter.controlState;
        filterAuthor = filter.author;
        sketchType = filter.type;
        sketchState = filter.state;
    }

    public String getFilterDateTo() {
        return filterDateTo;
    }


    public void setFilterDateTo(String filterDateTo) {
        this.filterDateTo = filterDateTo;
    }


    public String getFilterDepartment() {
        return filterDepartment;
    }


    public void setFilterDepartment(String filterDepartment) {
        this.filterDepartment = filterDepartment;
    }


    public String getFilterSection() {
        return filterSection;
    }


    public void setFilterSection(String filterSection) {
        this.filterSection = filterSection;
    }


    public String getFilterWydzielenia() {
        return filterWydzielenia;
    }


    public void setFilterWydzielenia(String filterWydzielenia) {
        this.filterWydzielenia = filterWydzielenia;
    }


    public String getFilterAuthor() {
        return filterAuthor;
    }


    public void setFilterAuthor(String filterAuthor) {
        this.filterAuthor = filterAuthor;
    }


    public String getFilterDateFrom() {
        return filterDateFrom;
    }


    public void setFilterDateFrom(String filterDateFrom) {
        this.filterDateFrom = filterDateFrom;
    }


    public SketchFilter.ControlState getControllState() {
        return controllState;
    }

    public ListItemSketch.Type getSketchType() {
        return sketchType;
    }

    public ListItemSketch.ControlType getSketchState() {
        return sketchState;
    }

    /**
     * Maps a shown label back to ControlState by comparing it, ignoring case, with the two
     * resource strings. Text that matches neither label yields null, and the clear icon relies on
     * this to reset the field.
     */
    public void setControllState(String state) {
        if (getString(R.string.sketch_filter_state_controlled).equalsIgnoreCase(state)) {
            this.controllState = SketchFilter.ControlState.CONTROLLED;
        } else if (getString(R.string.sketch_filter_state_notcontrolled).equalsIgnoreCase(state)) {
            this.controllState = SketchFilter.ControlState.UNCONTROLLED;
        } else {
            this.controllState = null;
        }
    }

    /**
     * Label-to-type mapping: the renew label gives ODNOWIENIOWY, the cut label gives ZREBOWY, and
     * any other text gives null.
     */
    public void setSketchType(String type) {
        if (getString(R.string.sketch_filter_type_renew).equalsIgnoreCase(type)) {
            this.sketchType = ListItemSketch.Type.ODNOWIENIOWY;
        } else if (getString(R.string.sketch_filter_type_cut).equalsIgnoreCase(type)) {
            this.sketchType = ListItemSketch.Type.ZREBOWY;
        } else {
            this.sketchType = null;
        }
    }

    /**
     * Label-to-state mapping over the three labels in sketchStates; any other text, such as what
     * the clear icon passes, gives null.
     */
    public void setSketchState(String state) {
        if (getString(R.string.sketch_filter_to_control).equalsIgnoreCase(state)) {
            this.sketchState = ListItemSketch.ControlType.TO_CONTROL;
        } else if (getString(R.string.sketch_filter_to_approve).equalsIgnoreCase(state)) {
            this.sketchState = ListItemSketch.ControlType.TO_APPROVE;
        } else if (getString(R.string.sketch_filter_approved).equalsIgnoreCase(state)) {
            this.sketchState = ListItemSketch.ControlType.APPROVED;
        } else {
            this.sketchState = null;
        }
    }

    @Override
    public void onResume() {
        // Rebuilds the cascade's enabled state and clear icons from the text the views show each
        // time the activity comes back to the foreground. It only enables and shows; disabling is
        // left to onClick.
        if (!tvFilterDepartment.getText().toString().isEmpty()) {
            bClearDepartment.setVisibility(View.VISIBLE);
            tvFilterSection.setEnabled(true);
        }
        if (!tvFilterSection.getText().toString().isEmpty()) {
            bClearSection.setVisibility(View.VISIBLE);
            tvFilterWydzielenia.setEnabled(true);
        }
        if (!tvFilterWydzielenia.getText().toString().isEmpty()) {
            bClearWydzielenia.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        final View view = v;
        int componentId = v.getId();
        // Each picker follows one pattern. It opens a single-choice dialog over a list and
        // preselects the row matching the view's current text; indexOf returns -1, which checks no
        // row, when that text is empty or not in the list. A row click stores the choice, shows
        // it, reveals the clear icon and dismisses the dialog. The listener is set on the dialog's
        // ListView rather than through the builder, and the negative button closes the dialog
        // without changing the filter.
        if (componentId == R.id.tvStanKontroli) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, stanKontroli);
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.sketch_filter_state))
                    .setSingleChoiceItems(adapter, stanKontroli.indexOf(tvStanKontroli.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setControllState(adapter.getItem(position));
                    tvStanKontroli.setText(adapter.getItem(position));
                    bClearNoteType.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (componentId == R.id.tvFilterSketchAuthor) {
            // The dialog lists the caller's strings as given, and the chosen one is stored
            // unchanged as the author.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, statusValues);
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.sketch_filter_author))
                    .setSingleChoiceItems(adapter, statusValues.indexOf(tvFilterSketchAuthor.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setFilterAuthor(adapter.getItem(position));
                    tvFilterSketchAuthor.setText(adapter.getItem(position));
                    bClearNoteStatus.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else if (componentId == R.id.tvSketchType) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, sketchTypes);
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.sketch_filter_type))
                    .setSingleChoiceItems(adapter, sketchTypes.indexOf(tvSketchType.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setSketchType(adapter.getItem(position));
                    tvSketchType.setText(adapter.getItem(position));
                    bClearFilterSketchType.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (componentId == R.id.tvStatusSzkicu) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, sketchStates);
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.sketch_filter_state_of_sketch))
                    .setSingleChoiceItems(adapter, sketchStates.indexOf(tvSketchState.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setSketchState(adapter.getItem(position));
                    tvSketchState.setText(adapter.getItem(position));
                    bClearFilterSketchState.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (componentId == R.id.tvFilterDepartment) {
            // Departments are the first ten characters of each address, deduplicated and then
            // sorted in natural String order. For example, two addresses that share their first
            // ten characters and a third that differs in them give two entries.
            final ArrayList<String> departmentValues = new ArrayList<>();

            for (final String address : addresValues) {
                if (!departmentValues.contains(address.substring(0, 10))) {
                    departmentValues.add(address.substring(0, 10));
                }
            }
            Collections.sort(departmentValues);
            final ArrayAdapter<String> departmentAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, departmentValues);
            final AlertDialog department = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.sketch_filter_department)).setSingleChoiceItems(departmentAdapter, departmentValues
                            .indexOf(tvFilterDepartment.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
            department.getListView().getCheckedItemIds();
            department.getListView().setItemsCanFocus(true);
            department.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a department other than the one shown resets and disables section
                    // and subarea, because those were chosen from the old department's addresses.
                    // Picking the same row keeps them. With no department shown, indexOf returns
                    // -1, which never equals a position, so the reset also runs then, on fields
                    // that are already empty.
                    if (!(departmentValues.indexOf(tvFilterDepartment.getText().toString())
                            == position)) {
                        setFilterSection("");
                        tvFilterSection.setText("");
                        tvFilterSection.setEnabled(false);
                        bClearSection.setVisibility(View.GONE);
                        setFilterWydzielenia("");
                        tvFilterWydzielenia.setText("");
                        tvFilterWydzielenia.setEnabled(false);
                        bClearWydzielenia.setVisibility(View.GONE);
                    }
                    setFilterDepartment(departmentAdapter.getItem(position));
                    tvFilterDepartment.setText(departmentAdapter.getItem(position));
                    // Enabling runs on every pick, so section becomes usable again right after the
                    // reset above disabled it.
                    tvFilterSection.setEnabled(true);
                    bClearDepartment.setVisibility(View.VISIBLE);
                    department.dismiss();
                }
            });
            department.show();
        } else if (componentId == R.id.tvFilterSection) {
            final ArrayList<String> sectionValues = new ArrayList<>();
            // Sections are characters 11 to 16, from substring(11, 17), of those addresses whose
            // first ten characters occur in the shown department text; character 10 is skipped.
            // With no department shown, no address matches and the list is empty.
            final String selectedDepartment = tvFilterDepartment.getText().toString();

            for (final String address : addresValues) {
                if (selectedDepartment.contains(address.substring(0, 10))) {
                    if (!sectionValues.contains(address.substring(11, 17))) {
                        sectionValues.add(address.substring(11, 17));
                    }
                }
            }
            Collections.sort(sectionValues);
            final ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, sectionValues);
            final AlertDialog section = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.sketch_filter_section)).setSingleChoiceItems(sectionAdapter, sectionValues
                            .indexOf(tvFilterSection.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
            section.getListView().getCheckedItemIds();
            section.getListView().setItemsCanFocus(true);
            section.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A different section clears and disables the subarea, for the same reason as
                    // the department reset; picking the same row keeps it.
                    if (!(sectionValues.indexOf(tvFilterSection.getText().toString())
                            == position)) {
                        setFilterWydzielenia("");
                        tvFilterWydzielenia.setText("");
                        tvFilterWydzielenia.setEnabled(false);
                        bClearWydzielenia.setVisibility(View.GONE);
                    }
                    setFilterSection(sectionAdapter.getItem(position));
                    tvFilterSection.setText(sectionAdapter.getItem(position));
                    // Enabled on every pick, so the subarea can be picked even after the reset
                    // above.
                    tvFilterWydzielenia.setEnabled(true);
                    bClearSection.setVisibility(View.VISIBLE);
                    section.dismiss();
                }
            });
            section.show();
        } else if (componentId == R.id.tvFilterWydzielenia) {
            // Subareas are characters 18 to 24, from substring(18, 25), of addresses that match
            // both the shown department and the shown section. For a 25-character address, the
            // three levels are its characters 0 to 9, 11 to 16 and 18 to 24. An address shorter
            // than 25 characters makes substring throw here.
            final ArrayList<String> wydzielenia = new ArrayList<>();
            final String selectedDepartment = tvFilterDepartment.getText().toString();
            final String selectedSection = tvFilterSection.getText().toString();

            for (final String address : addresValues) {
                if (selectedDepartment.contains(address.substring(0, 10)) && selectedSection.contains(address.substring(11, 17))) {
                    if (!wydzielenia.contains(address.substring(18, 25))) {
                        wydzielenia.add(address.substring(18, 25));
                    }
                }
            }
            Collections.sort(wydzielenia);
            final ArrayAdapter<String> wydzieleniaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, wydzielenia);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.sketch_filter_subarea)).setSingleChoiceItems(wydzieleniaAdapter, wydzielenia
                            .indexOf(tvFilterWydzielenia.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setFilterWydzielenia(wydzieleniaAdapter.getItem(position));
                    tvFilterWydzielenia.setText(wydzieleniaAdapter.getItem(position));
                    bClearWydzielenia.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (componentId == R.id.tvFiltrControlDateFrom) {
            // The picker gets the tapped view. The watcher added in onCreate copies whatever text
            // ends up in that view into the matching date field.
            new DatePickerFragment(view).show(getSupportFragmentManager(), "DatePicker");
        } else if (componentId == R.id.tvFiltrControlDateTo) {
            new DatePickerFragment(view).show(getSupportFragmentManager(), "DatePicker");
        } else if (componentId == R.id.bSaveFiltrGeneral) {
            startFilter();
        } else if (componentId == R.id.bCancelFiltrGeneral) {
            // No data goes with the cancel result, and the field edits made on this screen are
            // dropped with the activity.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        } else if (componentId == R.id.bClearFiltrControlDateFrom) {
            // Clear branches write the empty string, not null, into both the field and the view;
            // for the dates, the watcher then writes the same empty text again.
            setFilterDateFrom("");
            tvDateFrom.setText("");
            bClearDateFrom.setVisibility(View.GONE);
        } else if (componentId == R.id.bClearFiltrControlDateTo) {
            setFilterDateTo("");
            tvDateTo.setText("");
            bClearDateTo.setVisibility(View.GONE);
        } else if (componentId == R.id.bClearFilterDepartment) {
            // Clearing the department empties the whole cascade and disables section and subarea,
            // since both depend on it.
            setFilterDepartment("");
            tvFilterDepartment.setText("");
            bClearDepartment.setVisibility(View.GONE);
            setFilterSection("");
            tvFilterSection.setText("");
            tvFilterSection.setEnabled(false);
            bClearSection.setVisibility(View.GONE);
            setFilterWydzielenia("");
            tvFilterWydzielenia.setText("");
            tvFilterWydzielenia.setEnabled(false);
            bClearWydzielenia.setVisibility(View.GONE);
        } else if (componentId == R.id.bClearFilterSection) {
            // Section stays enabled because the department is still set; only the subarea below it
            // is disabled.
            setFilterSection("");
            tvFilterSection.setText("");
            bClearSection.setVisibility(View.GONE);
            setFilterWydzielenia("");
            tvFilterWydzielenia.setText("");
            tvFilterWydzielenia.setEnabled(false);
            bClearWydzielenia.setVisibility(View.GONE);
        } else if (componentId == R.id.bClearFilterWydzielenia) {
            setFilterWydzielenia("");
            tvFilterWydzielenia.setText("");
            bClearWydzielenia.setVisibility(View.GONE);
        } else if (componentId == R.id.bClearFilterNotetype) {
            // setControllState gets text that matches no label, which sets the field to null; the
            // same holds for the type and state branches below.
            setControllState("");
            tvStanKontroli.setText("");
            bClearNoteType.setVisibility(View.GONE);
        } else if (componentId == R.id.bClearFilterSketchType) {
            setSketchType("");
            tvSketchType.setText("");
            bClearFilterSketchType.setVisibility(View.GONE);
        } else if (componentId == R.id.bClearFilterStatusSzkicu) {
            setSketchState("");
            tvSketchState.setText("");
            bClearFilterSketchState.setVisibility(View.GONE);
        } else if (componentId == R.id.bClearFilterNoteStatus) {
            setFilterAuthor("");
            tvFilterSketchAuthor.setText("");
            bClearNoteStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the range is wrong: both dates are non-empty and the from-date sorts after
     * the to-date under String.compareTo. The check compares text, so it follows date order only
     * for formats whose text sorts like the dates. A missing date on either side never counts as
     * wrong, so an open-ended range passes.
     */
    private boolean validateDates() {
        return getFilterDateFrom().compareTo(getFilterDateTo()) > 0 && !StringUtils.isNullOrEmpty(getFilterDateFrom())
                && !StringUtils.isNullOrEmpty(getFilterDateTo());
    }

    /**
     * Either shows an error toast and leaves the screen open for correction, or returns the
     * filter. The result extras use the same keys as onSaveInstanceState.
     */
    public void startFilter() {
        /* Walidacja dat */
        if (validateDates()) {
            Toast.makeText(this, getResources().getString(R.string.sketch_filter_date_uncorrect), Toast.LENGTH_LONG).show();
        } else {
            // Text fields go out as they are, usually empty strings when cleared. Enum fields go
            // out as toString() text when set and as null when unset.
            final Intent intent = new Intent();
            intent.putExtra("insert_date_f", getFilterDateFrom());
            intent.putExtra("insert_date_t", getFilterDateTo());
            intent.putExtra("forestry", getFilterDepartment());
            intent.putExtra("compartment", getFilterSection());
            intent.putExtra("subarea", getFilterWydzielenia());
            intent.putExtra("author", getFilterAuthor());
            intent.putExtra("controlState", getControllState() == null ? null : getControllState().toString());
            intent.putExtra("type", getSketchType() == null ? null : getSketchType().toString());
            intent.putExtra("state", getSketchState() != null ? getSketchState().toString() : null);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

}
