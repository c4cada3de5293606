/*
 * Shows a dialog for choosing an attribute column, a number of classes and a colour gradient, then
 * hands the choice to the host LayerStyleActivity as a ClassificationSettings object. onCreateView
 * fills the widgets from the fragment arguments, from saved state, or from defaults. Text watchers
 * keep the class-count options in step with the chosen column and re-run validateInputs. onClick
 * passes the settings on only when both text fields are non-empty. onSaveInstanceState stores the
 * gradient position and both texts, and onCreateView reads them back on recreation.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.GradientArrayAdapter;
import pl.com.norveno.android.libs.commons.views.SelectViewAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;

public class StyleClassificationDialog extends AppCompatDialogFragment implements View.OnClickListener {

  SelectViewAutoComplete color;
  ClearableInstantAutoComplete column;
  ClearableInstantAutoComplete columnNumber;
  private ArrayAdapter<String> columnAdapter;
  private ArrayAdapter<String> columnNumberAdapter;
  GradientArrayAdapter adapter;
  Bundle extras;
  TextWatcher textWatcher;
  private static final String LAYER_DATA_TABLE_NAME = "layerDataTableName";
  private static String CLASSIFICATION_COLUMN_NAME = "CLASSIFICATION_COLUMN_NAME";
  private static String CLASSIFICATION_COLUMN_NUMBERS = "CLASSIFICATION_COLUMN_NUMBERS";
  private static String gradientPosition = "CLASSIFICATION_DIALOG_GRADIENT_POSITION";

  @Override
  public void onDestroy() {
    // Closes the gradient selector's popup before the fragment goes away.
    color.closePopup();
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);
    // These three keys are read back in onCreateView: the gradient position in the saved-state
    // branch, and both texts at the end of the method.
    savedState.putInt(gradientPosition, color.getSelectedPosition());
    savedState.putString(CLASSIFICATION_COLUMN_NAME, column.getText().toString());
    savedState.putString(CLASSIFICATION_COLUMN_NUMBERS, columnNumber.getText().toString());
  }

  @Override
  public void onDestroyView() {
    // onCreateView attaches a new column watcher on every call, so the one from this view is
    // detached here.
    column.removeTextChangedListener(textWatcher);
    super.onDestroyView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    extras = this.getArguments();

    // The host must be a LayerStyleActivity; onClick casts to the same type to deliver the result.
    LayerStyleActivity activity = (LayerStyleActivity) getActivity();
    getDialog().setTitle(getString(R.string.style_classification));
    View view =  inflater.inflate(R.layout.
        style_classification_dialog, null, false);


    columnNumber = view.findViewById(R.id.style_classification_column_number);
    // The class-count options start empty and are rebuilt once a column name is known.
    columnNumberAdapter = new ArrayAdapter<String>(getActivity(),
        R.layout.dropdown_item, new ArrayList<String>());
    columnNumber.setAdapter(columnNumberAdapter);


    column = view.findViewById(R.id.style_classification_column);
    columnAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_item,
        extras.getStringArrayList("style_column_names"));
    column.setAdapter(columnAdapter);

    view.findViewById(R.id.ok).setOnClickListener(this);
    view.findViewById(R.id.cancel).setOnClickListener(this);

    color = view.findViewById(R.id.style_classification_select_gradient);
    adapter = new GradientArrayAdapter(activity);
    color.setAdapter(adapter);

    // Settings passed in the arguments take precedence over saved state for the gradient, but the
    // restore block at the end of the method still overwrites both texts when saved state exists.
    if(extras.containsKey("classification_settings")){
      ClassificationSettings settings = extras.getParcelable("classification_settings");
      // The text is set before the watcher is attached, so the class-count list is built
      // explicitly below.
      column.setText(settings.getColumnName());

      ArrayList<String> numberList = new ArrayList<String>();
      columnNumber.setText(String.valueOf( settings.getNumberOfClasses()));
      // The options run from 1 to the number of distinct values in the column, capped at 15. For
      // example, 40 distinct values give "1".."15", 3 give "1","2","3", and 0 gives an empty list.
      int MAX_COLUMN_NUMBER = AMLDatabase.getInstance().getAttributeTableUniqueItemsCountForColumn(extras.getString(LAYER_DATA_TABLE_NAME), settings.getColumnName());
      if (MAX_COLUMN_NUMBER > 15) {
        MAX_COLUMN_NUMBER = 15;
      }
      for (int i = 0; i < MAX_COLUMN_NUMBER; i++){
        numberList.add(String.valueOf(i+1));
      }
      columnNumberAdapter = new ArrayAdapter<>(getActivity(),
          R.layout.dropdown_item, numberList);
      columnNumber.setAdapter(columnNumberAdapter);

      color.setSelectedPosition(settings.getNumberOfColor());
      color.setBackground(adapter.getItem(settings.getNumberOfColor()));
    } else if(savedInstanceState != null) {
      color.setSelectedPosition(savedInstanceState.getInt(gradientPosition));
      color.setBackground(adapter.getItem(savedInstanceState.getInt(gradientPosition)));
    } else {
      // With no settings and no saved state, only the background shows gradient 0; the selected
      // position is left as it is.
      color.setBackground(adapter.getItem(0));
    }

    textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Runs on every edit of the column name and rebuilds the class-count options for the typed
        // name. Empty text clears the count and leaves the options empty.
        ArrayList<String> numberList = new ArrayList<String>();
        if(!s.toString().isEmpty()) {
          int MAX_COLUMN_NUMBER = AMLDatabase.getInstance().getAttributeTableUniqueItemsCountForColumn(extras.getString(LAYER_DATA_TABLE_NAME), s.toString());
          if (MAX_COLUMN_NUMBER > 15) {
            MAX_COLUMN_NUMBER = 15;
          }
          for (int i = 0; i < MAX_COLUMN_NUMBER; i++) {
            numberList.add(String.valueOf(i + 1));
          }
        } else {
          columnNumber.setText("");
        }
        columnNumberAdapter = new ArrayAdapter<>(getActivity(),
            R.layout.dropdown_item, numberList);
        columnNumber.setAdapter(columnNumberAdapter);
        validateInputs();
      }
    };
    column.addTextChangedListener(textWatcher);

    columnNumber.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here
      }

      @Override
      public void afterTextChanged(Editable s) {
        validateInputs();
      }
    });

    // The column is restored first, so its watcher rebuilds the class-count options before the
    // saved count is put back.
    if(savedInstanceState != null){
      column.setText(savedInstanceState.getString(CLASSIFICATION_COLUMN_NAME));
      columnNumber.setText(savedInstanceState.getString(CLASSIFICATION_COLUMN_NUMBERS));
    }
    return view;
  }

  /**
   * First hides the existing end-of-field icons, then checks both fields without stopping early,
   * so both can show an error at once. A non-empty column gets a clear icon sized to
   * button_size_drop_down, and a non-empty count gets the platform presence_offline icon. Returns
   * true only when neither field is empty.
   */
  private boolean validateInputs() {
    for (Drawable drawable : column.getCompoundDrawables()) {
      if (drawable != null) {
        drawable.setVisible(false, true);
      }
    }
    for (Drawable drawable : columnNumber.getCompoundDrawables()) {
      if (drawable != null) {
        drawable.setVisible(false, true);
      }
    }
    boolean hasError = false;
    if (column.getText().toString().isEmpty()) {
      column.setError(getString(R.string.empty_value_error));
      hasError = true;
    } else {
      column.setError(null);
      Drawable crossButton = getResources().getDrawable(R.drawable.ic_clear);
      crossButton.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
      crossButton.setBounds(0, 0,
          (int) getResources().getDimension(R.dimen.button_size_drop_down),
          (int) getResources().getDimension(R.dimen.button_size_drop_down));
      column.setCompoundDrawables(null, null, crossButton, null);
      column.invalidate();
    }
    if (columnNumber.getText().toString().isEmpty()) {
      columnNumber.setError(getString(R.string.empty_value_error));
      hasError = true;
    } else {
      columnNumber.setError(null);
      Drawable image = getResources().getDrawable(android.R.drawable.presence_offline);
      image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
      columnNumber.setCompoundDrawables(null, null, image, null);
      columnNumber.invalidate();
    }
    return !hasError;
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.ok) {
      // The dialog stays open when validation fails, so the error markers remain visible. On
      // success the column name, the parsed class count, getMoreColors for that count and the
      // gradient position go to onStyleSelected.
      if (validateInputs()) {
        ((LayerStyleActivity)getActivity()).onStyleSelected(new ClassificationSettings(
            column.getText().toString(),
            Integer.valueOf(columnNumber.getText().toString()),
            color.getMoreColors(Integer.valueOf(
                columnNumber.getText().toString())),
                color.getSelectedPosition()));
        this.dismiss();
      }
    } else if (view.getId() == R.id.cancel) {
    this.dismiss();
    }
  }
}
