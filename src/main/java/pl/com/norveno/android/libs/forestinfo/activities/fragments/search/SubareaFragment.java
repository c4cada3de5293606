/*
 * Builds the subarea search form, which has three parts: seven cascading address fields whose
 * choices come from parts of the adress_forest column of FArodes, five code pickers filled from
 * FSubarea, FArodStandPec and FArodCategory, and an area value with an operator and a unit. Every
 * lookup runs as an AsyncTask on the thread pool and shows the activity's progress circle until
 * onPostExecute fills the field's adapter. Text watchers turn the user's choices into conditions
 * on the parent ForestInfoFragment. getAddressMask combines the address fields into one LIKE
 * pattern, which filters the next level's query and is also sent to the parent. onCreateView must
 * run before onViewStateRestored, which attaches the cascading watchers only after restored text
 * is in place and then reloads the levels that already hold text.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCategory;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStandPec;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Child fragment that works only when hosted by ForestInfoSearchActivity and nested in
 * ForestInfoFragment, because onCreateView casts both without checking.
 */
public class SubareaFragment extends Fragment {
  /**
   * Host activity that supplies the data database, the progress circle and the Context for every
   * adapter in this fragment.
   */
  private ForestInfoSearchActivity mForestInfoSearch;
  /**
   * Parent fragment that collects the search conditions; every setter call on it comes from a text
   * watcher or from onViewStateRestored.
   */
  private ForestInfoFragment mForestInfoFragment;

  /**
   * Address levels from top to bottom are mRdlp, mNctwo, mObreb, mLctwo, mOddz, mPododdz and
   * mWydz. Each level is filled from a fixed substring of adress_forest, filtered by the levels
   * above it, and changing a level clears all the levels below it.
   */
  private InstantAutoComplete mRdlp;
  private ArrayAdapter<String> mRdlpAdapter;
  private InstantAutoComplete mNctwo;
  private ArrayAdapter<String> mNctwoAdapter;
  private InstantAutoComplete mObreb;
  private ArrayAdapter<String> mObrebAdapter;
  private InstantAutoComplete mLctwo;
  private ArrayAdapter<String> mLctwoAdapter;
  private InstantAutoComplete mOddz;
  private ArrayAdapter<String> mOddzAdapter;
  private InstantAutoComplete mPododdz;
  private ArrayAdapter<String> mPododdzAdapter;
  private InstantAutoComplete mWydz;
  private ArrayAdapter<String> mWydzAdapter;
  /**
   * Code pickers are loaded once in onCreateView from distinct non-empty codes; unlike the address
   * fields, they do not depend on one another.
   */
  private ClearableInstantAutoComplete mAreaType;
  private ArrayAdapter<String> mAreaTypeAdapter;
  private ClearableInstantAutoComplete mStandStruct;
  private ArrayAdapter<String> mStandStructAdapter;
  private ClearableInstantAutoComplete mSilviculture;
  private ArrayAdapter<String> mSilvicultureAdapter;
  private ClearableInstantAutoComplete mForestPec;
  private ArrayAdapter<String> mForestPecAdapter;
  private ClearableInstantAutoComplete mProtCategory;
  private ArrayAdapter<String> mProtCategoryAdapter;
  /**
   * Operator and unit choices come from string-array resources, not from the database; together
   * with mSubArea they form one area condition.
   */
  private InstantAutoComplete mSubAreaOperator;
  private InstantAutoComplete mSubAreaUnit;
  /**
   * Free-text area value; it is sent to the parent only as part of the combined condition built
   * with the operator and the unit.
   */
  private EditText mSubArea;

  // While a field is cleared programmatically its flag is set to false,
  // so its text watcher does not reload the data of the next field.
  private boolean mTriggerNctwoChanged = true;
  private boolean mTriggerObrebChanged = true;
  private boolean mTriggerLctwoChanged = true;
  private boolean mTriggerOddzChanged = true;
  private boolean mTriggerPododdzChanged = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without a container the fragment shows no UI, so none of the fields or adapters are set up.
    if(container == null) {
      return null;
    }

    // Both casts throw ClassCastException unless the host activity and the parent fragment have
    // exactly these types.
    mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
    mForestInfoFragment = (ForestInfoFragment) getParentFragment();
    View view = inflater.inflate(R.layout.forestinfo_search_subarea, container, false);

    // Operator choices are read from a resource array; its first item becomes the default a few
    // lines below.
    ArrayAdapter<CharSequence> areaOperatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

    // Address fields use the small dropdown row layout. Their adapters start empty and are filled
    // only by the request*Data tasks.
    mRdlp = view.findViewById(R.id.forestinfo_search_subarea_rdlp);
    mRdlpAdapter = new ArrayAdapter<String>( mForestInfoSearch, R.layout.forestinfo_dropdown_item_small);
    mRdlp.setAdapter(mRdlpAdapter);
    mNctwo = view.findViewById(R.id.forestinfo_search_subarea_nctwo);
    mNctwoAdapter = new ArrayAdapter<String>( mForestInfoSearch, R.layout.forestinfo_dropdown_item_small);
    mNctwo.setAdapter(mNctwoAdapter);
    mObreb = view.findViewById(R.id.forestinfo_search_subarea_obreb);
    mObrebAdapter = new ArrayAdapter<String>( mForestInfoSearch, R.layout.forestinfo_dropdown_item_small);
    mObreb.setAdapter(mObrebAdapter);
    mLctwo = view.findViewById(R.id.forestinfo_search_subarea_lctwo);
    mLctwoAdapter = new ArrayAdapter<String>( mForestInfoSearch, R.layout.forestinfo_dropdown_item_small);
    mLctwo.setAdapter(mLctwoAdapter);
    mOddz = view.findViewById(R.id.forestinfo_search_subarea_oddz);
    mOddzAdapter = new ArrayAdapter<String>( mForestInfoSearch, R.layout.forestinfo_dropdown_item_small);
    mOddz.setAdapter(mOddzAdapter);
    mPododdz = view.findViewById(R.id.forestinfo_search_subarea_pododdz);
    mPododdzAdapter = new ArrayAdapter<String>( mForestInfoSearch, R.layout.forestinfo_dropdown_item_small);
    mPododdz.setAdapter(mPododdzAdapter);
    mWydz = view.findViewById(R.id.forestinfo_search_subarea_wydz);
    mWydzAdapter = new ArrayAdapter<String>( mForestInfoSearch, R.layout.forestinfo_dropdown_item_small);
    mWydz.setAdapter(mWydzAdapter);

    // Attribute pickers use the regular dropdown row layout; their adapters are filled by the five
    // attribute lookups started below.
    mAreaType = view.findViewById(R.id.forestinfo_search_subarea_area_type);
    mAreaTypeAdapter = new ArrayAdapter<String>( mForestInfoSearch, R.layout.forestinfo_dropdown_item);
    mAreaType.setAdapter(mAreaTypeAdapter);
    mStandStruct = view.findViewById(R.id.forestinfo_search_subarea_stand_struct);
    mStandStructAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item);
    mStandStruct.setAdapter(mStandStructAdapter);
    mSilviculture = view.findViewById(R.id.forestinfo_search_subarea_silviculture);
    mSilvicultureAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item);
    mSilviculture.setAdapter(mSilvicultureAdapter);
    mForestPec = view.findViewById(R.id.forestinfo_search_subarea_forest_pec);
    mForestPecAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item);
    mForestPec.setAdapter(mForestPecAdapter);
    mProtCategory = view.findViewById(R.id.forestinfo_search_subarea_prot_category);
    mProtCategoryAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item);
    mProtCategory.setAdapter(mProtCategoryAdapter);

    mSubAreaOperator = view.findViewById(R.id.forestinfo_search_subarea_sub_area_operator);
    mSubAreaOperator.setAdapter(areaOperatorAdapter);
    // Preselecting the first operator and the first unit means a typed area value always has both
    // to combine with. No watcher is attached yet, so these defaults send nothing to the parent.
    mSubAreaOperator.setText(areaOperatorAdapter.getItem(0));
    mSubArea = view.findViewById(R.id.forestinfo_search_subarea_sub_area);
    ArrayAdapter<CharSequence> subAreaUnitAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_area_units, R.layout.forestinfo_dropdown_item_units);
    mSubAreaUnit = view.findViewById(R.id.forestinfo_search_subarea_sub_area_unit);
    mSubAreaUnit.setAdapter(subAreaUnitAdapter);
    mSubAreaUnit.setText(subAreaUnitAdapter.getItem(0));

    // The attribute lists do not depend on the address, so they are loaded once here; the address
    // levels start loading in onViewStateRestored.
    requestAreaTypeData();
    requestStandStructData();
    requestSilvicultureData();
    requestForestPecData();
    requestProtCategoryData();

    // Attaches the watchers for the non-address conditions; the cascading address watchers are
    // attached later in onViewStateRestored.
    initOnTextChangedListeners();
    return view;
  }

  /**
   * Forwards changes of the attribute pickers, the wydz field and the area trio to the matching
   * setters on the parent fragment. Only afterTextChanged does work, and it rebuilds the condition
   * through SearchHelper from the whole field rather than from the single edit.
   */
  private void initOnTextChangedListeners() {
    mAreaType.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        mForestInfoFragment.setAreaType(SearchHelper.prepareCondition(mAreaType));
      }
    });

    mStandStruct.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        mForestInfoFragment.setStandStruct(SearchHelper.prepareCondition(mStandStruct));
      }
    });

    mSilviculture.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        mForestInfoFragment.setSilviculture(SearchHelper.prepareCondition(mSilviculture));
      }
    });

    mWydz.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // wydz is the last address level and has nothing below it to clear, so a change only
        // resends the full mask.
        mForestInfoFragment.setAddressMask(getAddressMask(AddressMask.WYDZ));
      }
    });

    // The area condition depends on three fields, so the same combined condition is rebuilt when
    // the unit, the value or the operator changes. For example, changing only the unit resends the
    // current value and operator with the new unit.
    mSubAreaUnit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
      }
    });

    mSubArea.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
      }
    });

    mSubAreaOperator.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
      }
    });

    mProtCategory.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        mForestInfoFragment.setProtCategory(SearchHelper.prepareCondition(mProtCategory));
      }
    });

    mForestPec.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        mForestInfoFragment.setForestPec(SearchHelper.prepareCondition(mForestPec));
      }
    });
  }

  /**
   * Android has already put back the saved text of the views when this runs, so the cascading
   * watchers added here do not treat restored text as user edits that would wipe the lower levels.
   * After attaching them, the method reloads the choices of each level that already holds text,
   * from top to bottom. It also runs on first display with empty fields, and then only the rdlp
   * list is requested.
   */
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    // A new rdlp invalidates every lower level: each is emptied together with its choices, the
    // parent gets the shortened mask, and the nctwo list is reloaded for the new rdlp.
    mRdlp.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        // With the flag false, the nctwo watcher fired by this setText still clears the levels
        // below it but does not request obreb data. The nctwo list itself is requested once, at
        // the end of this watcher.
        mTriggerNctwoChanged = false;
        mNctwo.setText("");
        mNctwoAdapter.clear();
        mTriggerNctwoChanged = true;

        mTriggerObrebChanged = false;
        mObreb.setText("");
        mObrebAdapter.clear();
        mTriggerObrebChanged = true;

        mTriggerLctwoChanged = false;
        mLctwo.setText("");
        mLctwoAdapter.clear();
        mTriggerLctwoChanged = true;

        mTriggerOddzChanged = false;
        mOddz.setText("");
        mOddzAdapter.clear();
        mTriggerOddzChanged = true;

        mTriggerPododdzChanged = false;
        mPododdz.setText("");
        mPododdzAdapter.clear();
        mTriggerPododdzChanged = true;

        // wydz has no flag because its watcher only resends the mask and requests no data.
        mWydz.setText("");
        mWydzAdapter.clear();

        // Sent only after all lower fields are empty, so the mask carries just the new rdlp. For
        // example, rdlp 3 gives 03-__-_-__-______-____-__.
        mForestInfoFragment.setAddressMask(getAddressMask(AddressMask.WYDZ));

        // Requested unconditionally, because no higher level clears rdlp programmatically and so
        // there is no flag to check.
        requestNctwoData();
      }
    });

    // Same cascade one level down. The obreb list is requested only while mTriggerNctwoChanged is
    // true, which holds when the user or the single-result auto-fill sets nctwo, but not when the
    // rdlp watcher clears it.
    mNctwo.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        mTriggerObrebChanged = false;
        mObreb.setText("");
        mObrebAdapter.clear();
        mTriggerObrebChanged = true;

        mTriggerLctwoChanged = false;
        mLctwo.setText("");
        mLctwoAdapter.clear();
        mTriggerLctwoChanged = true;

        mTriggerOddzChanged = false;
        mOddz.setText("");
        mOddzAdapter.clear();
        mTriggerOddzChanged = true;

        mTriggerPododdzChanged = false;
        mPododdz.setText("");
        mPododdzAdapter.clear();
        mTriggerPododdzChanged = true;

        mWydz.setText("");
        mWydzAdapter.clear();

        mForestInfoFragment.setAddressMask(getAddressMask(AddressMask.WYDZ));

        if(mTriggerNctwoChanged) {
          requestObrebData();
        }
      }
    });

    // A new obreb requests both the lctwo and the oddz lists. The oddz query is filtered by the
    // mask up to lctwo, which has just been cleared, so its oddz choices span every lctwo of this
    // obreb.
    mObreb.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        mTriggerLctwoChanged = false;
        mLctwo.setText("");
        mLctwoAdapter.clear();
        mTriggerLctwoChanged = true;

        mTriggerOddzChanged = false;
        mOddz.setText("");
        mOddzAdapter.clear();
        mTriggerOddzChanged = true;

        mTriggerPododdzChanged = false;
        mPododdz.setText("");
        mPododdzAdapter.clear();
        mTriggerPododdzChanged = true;

        mWydz.setText("");
        mWydzAdapter.clear();

        mForestInfoFragment.setAddressMask(getAddressMask(AddressMask.WYDZ));

        if(mTriggerObrebChanged) {
          requestLctwoData();
          requestOddzData();
        }
      }
    });

    // Reloads oddz for the new lctwo. This request can overlap one started by the obreb watcher,
    // which is why requestOddzData clears its adapter when results arrive.
    mLctwo.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        mTriggerOddzChanged = false;
        mOddz.setText("");
        mOddzAdapter.clear();
        mTriggerOddzChanged = true;

        mTriggerPododdzChanged = false;
        mPododdz.setText("");
        mPododdzAdapter.clear();
        mTriggerPododdzChanged = true;

        mWydz.setText("");
        mWydzAdapter.clear();

        mForestInfoFragment.setAddressMask(getAddressMask(AddressMask.WYDZ));
        if(mTriggerLctwoChanged) {
          requestOddzData();
        }
      }
    });

    // Changing oddz clears pododdz and wydz. It loads the pododdz list only if oddz was not itself
    // cleared by a higher level.
    mOddz.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        mTriggerPododdzChanged = false;
        mPododdz.setText("");
        mPododdzAdapter.clear();
        mTriggerPododdzChanged = true;

        mWydz.setText("");
        mWydzAdapter.clear();

        mForestInfoFragment.setAddressMask(getAddressMask(AddressMask.WYDZ));
        if(mTriggerOddzChanged) {
          requestPododdzData();
        }
      }
    });

    // Last link of the cascade: only wydz is cleared, and its list is loaded when the flag allows
    // it.
    mPododdz.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        mWydz.setText("");
        mWydzAdapter.clear();

        mForestInfoFragment.setAddressMask(getAddressMask(AddressMask.WYDZ));
        if(mTriggerPododdzChanged) {
          requestWydzData();
        }
      }
    });

    // rdlp has no parent level, so its list is always loaded.
    requestRdlpData();
    // Restored text at a level means the level below must be repopulated, because every adapter
    // was created empty in onCreateView. Levels without text keep empty lists.
    if(mRdlp.getText().length() > 0) {
      requestNctwoData();
    }

    if(mNctwo.getText().length() > 0) {
      requestObrebData();
    }

    // Both lctwo and oddz depend on obreb, matching what the obreb watcher requests.
    if(mObreb.getText().length() > 0) {
      requestLctwoData();
      requestOddzData();
    }

    if(mOddz.getText().length() > 0) {
      requestPododdzData();
    }

    if(mPododdz.getText().length() > 0) {
      requestWydzData();
    }

    // Only the area-type condition is pushed to the parent here; the watchers react only to
    // changes made after they are attached.
    mForestInfoFragment.setAreaType(SearchHelper.prepareCondition(mAreaType));

    initOnTextChangedListeners();
    super.onViewStateRestored(savedInstanceState);
  }

  /**
   * Loads the distinct two-character rdlp codes, at positions 1–2 of adress_forest, across all
   * rows in numeric order. If exactly one code exists and the field is empty, the code is typed
   * in, which fires the rdlp watcher and loads the next level. Otherwise the field is enabled and
   * every non-null code is offered.
   */
  private void requestRdlpData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        // Paired with releaseProgressCircle in onPostExecute; every lookup task in this fragment
        // brackets its work this way.
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        try{
          Dao<FArodes, ?> dao = mForestInfoSearch.getDataDb().getDao(FArodes.class);
          // queryRaw returns one String[] per group, with the aliased substring at index 0; CAST
          // orders the codes by their numeric value.
          return dao.queryBuilder().selectRaw("SUBSTR(adress_forest,1,2) AS rdlp").groupByRaw("rdlp").orderByRaw("CAST(rdlp AS int)").queryRaw().getResults();
        } catch (SQLException e){
          // The SQLException is rethrown unchecked, so AsyncTask never reaches onPostExecute for
          // that task.
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> rdlpList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(rdlpList != null) {
          // A single choice is written into the field only when the field is empty, so restored or
          // typed text is kept; the choice is added to the dropdown either way.
          if(rdlpList.size() == 1) {
            if(mRdlp.getText().length() == 0)
            {
              // This setText fires the rdlp watcher, which clears the lower levels and requests
              // the nctwo list. In this way, levels with only one option fill in automatically
              // down the chain.
              mRdlp.setText(rdlpList.get(0)[0]);
            }
            mRdlpAdapter.add(rdlpList.get(0)[0]);
          } else{
            mRdlp.setEnabled(true);
            for(String[] rdlp : rdlpList) {
              // A NULL adress_forest yields a NULL substring, which forms its own group; it is
              // left out of the choices.
              if(rdlp[0] != null) {
                mRdlpAdapter.add(rdlp[0]);
              }
            }
          }

          // If the field has focus when the results arrive, focus moves to the parent view and the
          // dropdown opens so the new choices show at once.
          if(mRdlp.hasFocus()){
            mRdlp.clearFocus();
            ((View)mRdlp.getParent()).requestFocus();
            mRdlp.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Loads the nctwo codes, at positions 4–5, of the rows whose adress_forest matches the mask up
   * to rdlp. For example, rdlp 5 gives the pattern 05-__-_-__-______-____-__, where each _ matches
   * any single character in SQL LIKE.
   */
  private void requestNctwoData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        try{
          Dao<FArodes, ?> dao = mForestInfoSearch.getDataDb().getDao(FArodes.class);
          return dao.queryBuilder().selectRaw("SUBSTR(adress_forest,4,2) AS nctwo").groupByRaw("nctwo").orderByRaw("CAST(nctwo AS int)")
              .where().like("adress_forest", getAddressMask(AddressMask.RDLP)).queryRaw().getResults();
        } catch (SQLException e){
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> nctwoList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(nctwoList != null) {
          if(nctwoList.size() == 1) {
            if (mNctwo.getText().length() == 0) {
              mNctwo.setText(nctwoList.get(0)[0]);
            }
            mNctwoAdapter.add(nctwoList.get(0)[0]);
          } else{
            mNctwo.setEnabled(true);
            for(String[] nctwo : nctwoList) {
              if(nctwo[0] != null) {
                mNctwoAdapter.add(nctwo[0]);
              }
            }
          }

          if(mNctwo.hasFocus()){
            mNctwo.clearFocus();
            ((View)mNctwo.getParent()).requestFocus();
            mNctwo.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Loads the one-character obreb codes, at position 7, for the chosen rdlp and nctwo; the rest
   * follows the rdlp lookup.
   */
  private void requestObrebData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        try{
          Dao<FArodes, ?> dao = mForestInfoSearch.getDataDb().getDao(FArodes.class);
          return dao.queryBuilder().selectRaw("SUBSTR(adress_forest,7,1) AS obreb").groupByRaw("obreb").orderByRaw("CAST(obreb AS int)")
              .where().like("adress_forest", getAddressMask(AddressMask.NCTWO)).queryRaw().getResults();
        } catch (SQLException e){
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> obrebList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(obrebList != null) {
          if(obrebList.size() == 1) {
            if(mObreb.getText().length() == 0)
            {
              mObreb.setText(obrebList.get(0)[0]);
            }
            mObrebAdapter.add(obrebList.get(0)[0]);
          } else{
            mObreb.setEnabled(true);
            for(String[] obreb : obrebList) {
              if(obreb[0] != null) {
                mObrebAdapter.add(obreb[0]);
              }
            }
          }

          if(mObreb.hasFocus()){
            mObreb.clearFocus();
            ((View)mObreb.getParent()).requestFocus();
            mObreb.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Loads the lctwo codes, at positions 9–10, for the levels above; a single result auto-fills the
   * field and triggers an oddz reload through the lctwo watcher.
   */
  private void requestLctwoData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        try{
          Dao<FArodes, ?> dao = mForestInfoSearch.getDataDb().getDao(FArodes.class);
          return dao.queryBuilder().selectRaw("SUBSTR(adress_forest,9,2) AS lctwo").groupByRaw("lctwo").orderByRaw("CAST(lctwo AS int)")
              .where().like("adress_forest", getAddressMask(AddressMask.OBREB)).queryRaw().getResults();
        } catch (SQLException e){
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> lctwoList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(lctwoList != null) {
          if(lctwoList.size() == 1) {
            if(mLctwo.getText().length() == 0) {
              mLctwo.setText(lctwoList.get(0)[0]);
            }
            mLctwoAdapter.add(lctwoList.get(0)[0]);
          } else{
            mLctwo.setEnabled(true);
            for(String[] lctwo : lctwoList) {
              if(lctwo[0] != null) {
                mLctwoAdapter.add(lctwo[0]);
              }
            }
          }

          if(mLctwo.hasFocus()){
            mLctwo.clearFocus();
            ((View)mLctwo.getParent()).requestFocus();
            mLctwo.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Loads the six-character oddz codes at positions 12–17. The query is filtered to the lctwo
   * level, so an empty lctwo leaves its two places as wildcards.
   */
  private void requestOddzData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        try{
          Dao<FArodes, ?> dao = mForestInfoSearch.getDataDb().getDao(FArodes.class);
          // CAST orders the codes by their leading number, so 9 comes before 12, although 12 sorts
          // first as text.
          return dao.queryBuilder().selectRaw("SUBSTR(adress_forest,12,6) AS oddz").groupByRaw("oddz").orderByRaw("CAST(oddz AS int)")
              .where().like("adress_forest", getAddressMask(AddressMask.LCTWO)).queryRaw().getResults();
        } catch (SQLException e){
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> oddzList) {
        // Both the obreb and the lctwo watchers can request oddz, so two of these tasks may finish
        // one after the other. Clearing first keeps the list from holding the codes twice.
        mOddzAdapter.clear();
        mForestInfoSearch.releaseProgressCircle(false);
        if(oddzList != null) {
          if(oddzList.size() == 1) {
            if(mOddz.getText().length() == 0)
            {
              mOddz.setText(oddzList.get(0)[0]);
            }
            mOddzAdapter.add(oddzList.get(0)[0]);
          } else{
            mOddz.setEnabled(true);
            for(String[] oddz : oddzList) {
              if(oddz[0] != null) {
                mOddzAdapter.add(oddz[0]);
              }
            }
          }

          if(mOddz.hasFocus()){
            mOddz.clearFocus();
            ((View)mOddz.getParent()).requestFocus();
            mOddz.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Loads the four-character pododdz codes, at positions 19–22, for the chosen oddz. Unlike the
   * other levels, they are sorted as plain text, with no numeric cast.
   */
  private void requestPododdzData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        try{
          Dao<FArodes, ?> dao = mForestInfoSearch.getDataDb().getDao(FArodes.class);
          return dao.queryBuilder().selectRaw("SUBSTR(adress_forest,19,4) AS pododdz").groupByRaw("pododdz").orderByRaw("pododdz")
              .where().like("adress_forest", getAddressMask(AddressMask.ODDZ)).queryRaw().getResults();
        } catch (SQLException e){
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> pododdzList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(pododdzList != null) {
          if(pododdzList.size() == 1) {
            if(mPododdz.getText().length() == 0)
            {
              mPododdz.setText(pododdzList.get(0)[0]);
            }
            mPododdzAdapter.add(pododdzList.get(0)[0]);
          } else{
            mPododdz.setEnabled(true);
            for(String[] pododdz : pododdzList) {
              if(pododdz[0] != null) {
                mPododdzAdapter.add(pododdz[0]);
              }
            }
          }

          if(mPododdz.hasFocus()){
            mPododdz.clearFocus();
            ((View)mPododdz.getParent()).requestFocus();
            mPododdz.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Loads the two-character wydz codes, at positions 24–25, for the full mask up to pododdz.
   */
  private void requestWydzData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        try{
          Dao<FArodes, ?> dao = mForestInfoSearch.getDataDb().getDao(FArodes.class);
          return dao.queryBuilder().selectRaw("SUBSTR(adress_forest,24,2) AS wydz").groupByRaw("wydz").orderByRaw("CAST(wydz AS int)")
              .where().like("adress_forest", getAddressMask(AddressMask.PODODDZ)).queryRaw().getResults();
        } catch (SQLException e){
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> wydzList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(wydzList != null) {
          if(wydzList.size() == 1) {
            if(mWydz.getText().length() == 0)
            {
              mWydz.setText(wydzList.get(0)[0]);
            }
            mWydzAdapter.add(wydzList.get(0)[0]);
          } else{
            mWydz.setEnabled(true);
            for(String[] wydz : wydzList) {
              if(wydz[0] != null) {
                mWydzAdapter.add(wydz[0]);
              }
            }
          }

          if(mWydz.hasFocus()){
            mWydz.clearFocus();
            ((View)mWydz.getParent()).requestFocus();
            mWydz.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Fills the area-type picker with the distinct non-null, non-empty area_type_cd values of
   * FSubarea in ascending order. With no such value the field is cleared and disabled; otherwise
   * it is enabled and offered every value. Unlike the address lookups, a single result is not
   * filled in automatically.
   */
  private void requestAreaTypeData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        Dao<FSubarea, ?> dao;
        try {
          dao = mForestInfoSearch.getDataDb().getDao(FSubarea.class);
          // groupBy gives one row per code, and queryRaw returns each row as a String[] holding
          // just that column.
          return dao.queryBuilder()
              .selectColumns("area_type_cd")
              .orderBy("area_type_cd", true)
              .groupBy("area_type_cd")
              .where()
              .isNotNull("area_type_cd")
              .and()
              .ne("area_type_cd", "")
              .queryRaw()
              .getResults();
        } catch (SQLException e) {
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> productsGroupsList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(productsGroupsList != null) {
          if(productsGroupsList.isEmpty()) {
            // Clearing the text fires the area-type watcher attached in onCreateView, which sends
            // the parent the condition built from the now empty field.
            mAreaType.setText("");
            mAreaType.setEnabled(false);
          } else{
            mAreaType.setEnabled(true);
            for(String[] productsGroup : productsGroupsList) {
              if(productsGroup[0] != null) {
                mAreaTypeAdapter.add(productsGroup[0]);
              }
            }
          }
          if(mAreaType.hasFocus()){
            mAreaType.clearFocus();
            ((View)mAreaType.getParent()).requestFocus();
            mAreaType.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Same pattern as the area-type lookup, over stand_struct_cd of FSubarea.
   */
  private void requestStandStructData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        Dao<FSubarea, ?> dao;
        try {
          dao = mForestInfoSearch.getDataDb().getDao(FSubarea.class);
          return dao.queryBuilder()
              .selectColumns("stand_struct_cd")
              .orderBy("stand_struct_cd", true)
              .groupBy("stand_struct_cd")
              .where()
              .isNotNull("stand_struct_cd")
              .and()
              .ne("stand_struct_cd", "")
              .queryRaw()
              .getResults();
        } catch (SQLException e) {
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> productsGroupsList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(productsGroupsList != null) {
          if(productsGroupsList.isEmpty()) {
            mStandStruct.setText("");
            mStandStruct.setEnabled(false);
          } else{
            mStandStruct.setEnabled(true);
            for(String[] productsGroup : productsGroupsList) {
              if(productsGroup[0] != null) {
                mStandStructAdapter.add(productsGroup[0]);
              }
            }
          }
          if(mStandStruct.hasFocus()){
            mStandStruct.clearFocus();
            ((View)mStandStruct.getParent()).requestFocus();
            mStandStruct.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Same pattern as the area-type lookup, over silviculture_cd of FSubarea.
   */
  private void requestSilvicultureData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        Dao<FSubarea, ?> dao;
        try {
          dao = mForestInfoSearch.getDataDb().getDao(FSubarea.class);
          return dao.queryBuilder()
              .selectColumns("silviculture_cd")
              .orderBy("silviculture_cd", true)
              .groupBy("silviculture_cd")
              .where()
              .isNotNull("silviculture_cd")
              .and()
              .ne("silviculture_cd", "")
              .queryRaw()
              .getResults();
        } catch (SQLException e) {
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> productsGroupsList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(productsGroupsList != null) {
          if(productsGroupsList.isEmpty()) {
            mSilviculture.setText("");
            mSilviculture.setEnabled(false);
          } else{
            mSilviculture.setEnabled(true);
            for(String[] productsGroup : productsGroupsList) {
              if(productsGroup[0] != null) {
                mSilvicultureAdapter.add(productsGroup[0]);
              }
            }
          }
          if(mSilviculture.hasFocus()){
            mSilviculture.clearFocus();
            ((View)mSilviculture.getParent()).requestFocus();
            mSilviculture.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Same pattern as the area-type lookup, over forest_pec_cd of FArodStandPec.
   */
  private void requestForestPecData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        Dao<FArodStandPec, ?> dao;
        try {
          dao = mForestInfoSearch.getDataDb().getDao(FArodStandPec.class);
          return dao.queryBuilder()
              .selectColumns("forest_pec_cd")
              .orderBy("forest_pec_cd", true)
              .groupBy("forest_pec_cd")
              .where()
              .isNotNull("forest_pec_cd")
              .and()
              .ne("forest_pec_cd", "")
              .queryRaw()
              .getResults();
        } catch (SQLException e) {
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> productsGroupsList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(productsGroupsList != null) {
          if(productsGroupsList.isEmpty()) {
            mForestPec.setText("");
            mForestPec.setEnabled(false);
          } else{
            mForestPec.setEnabled(true);
            for(String[] productsGroup : productsGroupsList) {
              if(productsGroup[0] != null) {
                mForestPecAdapter.add(productsGroup[0]);
              }
            }
          }
          if(mForestPec.hasFocus()){
            mForestPec.clearFocus();
            ((View)mForestPec.getParent()).requestFocus();
            mForestPec.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Same pattern as the area-type lookup, over prot_category_cd of FArodCategory.
   */
  private void requestProtCategoryData() {
    new AsyncTask<Void, Void, List<String[]>>() {
      @Override
      protected void onPreExecute() {
        mForestInfoSearch.requestProgressCircle();
        super.onPreExecute();
      }

      @Override
      protected List<String[]> doInBackground(Void... params) {
        Dao<FArodCategory, ?> dao;
        try {
          dao = mForestInfoSearch.getDataDb().getDao(FArodCategory.class);
          return dao.queryBuilder()
              .selectColumns("prot_category_cd")
              .orderBy("prot_category_cd", true)
              .groupBy("prot_category_cd")
              .where()
              .isNotNull("prot_category_cd")
              .and()
              .ne("prot_category_cd", "")
              .queryRaw()
              .getResults();
        } catch (SQLException e) {
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<String[]> productsGroupsList) {
        mForestInfoSearch.releaseProgressCircle(false);
        if(productsGroupsList != null) {
          if(productsGroupsList.isEmpty()) {
            mProtCategory.setText("");
            mProtCategory.setEnabled(false);
          } else{
            mProtCategory.setEnabled(true);
            for(String[] productsGroup : productsGroupsList) {
              if(productsGroup[0] != null) {
                mProtCategoryAdapter.add(productsGroup[0]);
              }
            }
          }
          if(mProtCategory.hasFocus()){
            mProtCategory.clearFocus();
            ((View)mProtCategory.getParent()).requestFocus();
            mProtCategory.showDropDown();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Depth of each address level from top to bottom. getAddressMask reads every level whose value
   * is at most the one passed, so WYDZ takes all seven levels and RDLP only the first.
   */
  private interface AddressMask {
    int RDLP = 1;
    int NCTWO = 2;
    int OBREB = 3;
    int LCTWO = 4;
    int ODDZ = 5;
    int PODODDZ = 6;
    int WYDZ = 7;
  }

  /**
   * Builds an SQL LIKE pattern in the fixed adress_forest layout RR-NN-O-LL-OOOOOO-PPPP-WW, which
   * matches the offsets that the SUBSTR lookups read. Levels deeper than lastTakenArodesId, and
   * empty levels, become runs of _ as wide as the level. For example, rdlp 2, nctwo 15, obreb 1
   * and lctwo 7 at depth LCTWO give 02-15-1-07-______-____-__.
   */
  private String getAddressMask(int lastTakenArodesId) {
    String addressMask;
    String rdlp = "";
    // Deeper levels keep their empty default, so their text is ignored even when the field holds a
    // value.
    if(lastTakenArodesId >= AddressMask.RDLP) {
      rdlp = mRdlp.getText().toString();
    }
    String nctwo = "";
    if(lastTakenArodesId >= AddressMask.NCTWO) {
      nctwo = mNctwo.getText().toString();
    }
    String obreb = "";
    if(lastTakenArodesId >= AddressMask.OBREB) {
      obreb = mObreb.getText().toString();
    }
    String lctwo = "";
    if(lastTakenArodesId >= AddressMask.LCTWO) {
      lctwo = mLctwo.getText().toString();
    }
    String oddz = "";
    if(lastTakenArodesId >= AddressMask.ODDZ) {
      oddz = mOddz.getText().toString();
    }
    String pododdz = "";
    if(lastTakenArodesId >= AddressMask.PODODDZ) {
      pododdz = mPododdz.getText().toString();
    }
    String wydz = "";
    if(lastTakenArodesId >= AddressMask.WYDZ) {
      wydz = mWydz.getText().toString();
    }

    if(rdlp.length() > 0){
      // Numeric levels are zero-padded to two digits, so 5 becomes 05. Text that is not a whole
      // number makes parseInt throw NumberFormatException.
      rdlp = String.format("%02d", Integer.parseInt(rdlp));
      addressMask = rdlp + "-";
    } else {
      addressMask = "__-";
    }

    if(nctwo.length() > 0){
      nctwo = String.format("%02d", Integer.parseInt(nctwo));
      addressMask += nctwo + "-";
    } else{
      addressMask += "__-";
    }

    // obreb is one character wide and is used as typed, without padding.
    if(obreb.length() > 0){
      addressMask += obreb + "-";
    } else{
      addressMask += "_-";
    }

    if(lctwo.length() > 0){
      lctwo = String.format("%02d", Integer.parseInt(lctwo));
      addressMask += lctwo + "-";
    } else{
      addressMask += "__-";
    }

    if(oddz.length() > 0){
      // oddz and pododdz are left-aligned and space-padded to widths of 6 and 4, so 12 becomes 12
      // followed by four spaces. Longer text is not cut.
      oddz = String.format("%1$-6s", oddz);
      addressMask += oddz + "-";
    } else{
      addressMask += "______-";
    }

    if(pododdz.length() > 0){
      pododdz = String.format("%1$-4s", pododdz);
      addressMask += pododdz + "-";
    } else{
      addressMask += "____-";
    }

    if(wydz.length() > 0){
      wydz  = String.format("%02d", Integer.parseInt(wydz));
      addressMask += wydz;
    } else{
      addressMask += "__";
    }

    // When no level contributes a value, the method returns an empty string instead of the
    // all-wildcard pattern.
    if(addressMask.equals("__-__-_-__-______-____-__")) {
      addressMask = "";
    }

    return addressMask;
  }
}
