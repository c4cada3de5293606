/*
 * Fragment hosted by SilpImportActivity. It fetches the forestries available to the configured
 * user through MLasForestryService and shows them as a checkbox list, whose selection the host
 * reads with getSelectedForestries. onCreateView starts two background tasks: a local database
 * query that collects the current project's forestries, and ForestryLoader, which runs the SOAP
 * calls and fills the ForestryDataSet adapter. Selection changes also switch the host's
 * update-project action on or off. In the host's update mode every checkbox is disabled.
 * setConfiguration must be called before the view is created, because ForestryLoader starts with
 * that configuration.
 */
package pl.com.norveno.android.amldata.silp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpAreaTab extends Fragment
{

  private ListView forestryList;
  private ForestryDataSet forestryDataSet;
  private CheckBox selectAll;
  /**
   * Set through setConfiguration and handed to ForestryLoader. The local query instead builds its
   * own configuration from AppProperties.
   */
  private SilpConfiguration silpConfiguration;
  /**
   * Progress dialog shown while ForestryLoader runs. It is dismissed only when it is visible,
   * either on a non-empty result or by cancelConnecting.
   */
  private ProgressInfoDialogFragment connectingFragment;
  private ForestryLoader forestryLoader;
  /**
   * Items whose text contains this marker are skipped by selectAll, and their checkbox is disabled
   * when a row view is reused.
   */
  private static final String NO_GEOMETRY = "Brak geometrii";
  /**
   * Filled asynchronously from the local database as "address,name" and compared against trimmed
   * list item texts. Before the query finishes it is empty.
   */
  private List<String> forestriesFromCurrentProject = new ArrayList<>();

  public SilpAreaTab()
  {
  }

  /**
   * Re-reads the host's update mode to enable or disable the select-all box, then redraws the
   * list. Unlike onCreateView, it attaches no click listener.
   */
  public void setForestryDataSet()
  {
    if (!((SilpImportActivity) getActivity()).isUpdate())
    {
      selectAll.setEnabled(true);
    }
    else
    {
      selectAll.setEnabled(false);
    }
    forestryDataSet.notifyDataSetChanged();
  }

  /**
   * Returns the adapter's own list, not a copy, so changes made by the caller show up after the
   * next redraw.
   */
  public List<String> getForestryDataSetItems()
  {
    return forestryDataSet.items;
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.silp_area_tab, null);


    // Collects the current project's forestries from the local database. A missing SILP address or
    // a failed query yields an empty list, so every later comparison with the project comes out
    // false.
    new AsyncTask<Void, Void, List<String[]>>()
    {
      @Override
      protected List<String[]> doInBackground(Void... params)
      {
        SilpConfiguration config = getSilpConfigFromPrefs();
        if (config == null)
          return new ArrayList<>();
        // Pads single-digit numbers to two digits to build the LIKE prefix. rdlp "1" and
        // inspectorate 5 give "01-05", which matches every address starting with "01-05".
        String i = String.valueOf(config.getDbNrInspectorate());
        String inspektoratBdl = (i.length() < 2) ? "0" + i : i;
        String r = config.getDbNrRdlp();
        String rdlpBdl = (r.length() < 2) ? "0" + r : r;
        String nrBazy = rdlpBdl + "-" + inspektoratBdl;
        try
        {
          DatabaseOpenHelper helper = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17);
          Dao<Layer, Object> layerDao = helper.getDao(Layer.class);
          GenericRawResults<String[]> results = layerDao
              .queryRaw("SELECT DISTINCT forest_range_name, f_range_adress FROM f_forest_range WHERE f_range_adress LIKE ? ORDER BY f_range_adress", nrBazy + "%");
          return results.getResults();
        }
        catch (SQLException e)
        {
          // doInBackground cannot declare SQLException, so a failed query yields no project
          // forestries.
          return new ArrayList<>();
        }
      }


      @Override
      protected void onPostExecute(List<String[]> strings)
      {
        // Each row holds the name and then the address. It is stored as "address,name" so that it
        // matches the text ForestryLoader gives list items and can be compared directly.
        for (String[] rekord : strings)
        {
          forestriesFromCurrentProject.add(rekord[1] + "," +rekord[0]);
        }
      }
    }.execute();

    selectAll = layout.findViewById(R.id.silp_area_tab_select_all_checkBox);

    // In update mode the select-all box is disabled and gets no listener.
    if (!((SilpImportActivity) getActivity()).isUpdate())
    {
      selectAll.setEnabled(true);
      selectAll.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Unchecking turns the update-project action off before clearing. Checking leaves that
          // decision to selectAll.
          if (((CheckBox) v).isChecked())
          {
            forestryDataSet.selectAll();

          }
          else
          {
            ((SilpImportActivity) getActivity()).setEnabledUpdateProject(false);
            forestryDataSet.clearSelection();
          }
        }
      });
    }
    else
    {
      selectAll.setEnabled(false);
    }

    forestryList = layout.findViewById(R.id.silp_area_tab_list);
    // The adapter must exist before ForestryLoader starts, because its onPostExecute adds items to
    // it.
    forestryDataSet = new ForestryDataSet();
    forestryList.setAdapter(forestryDataSet);
    // The dialog is shown before the loader starts so that the loader has a dialog to dismiss when
    // items arrive.
    showConnectingDialog();
    forestryLoader = new ForestryLoader();
    // Runs on the thread pool instead of AsyncTask's default serial executor, so the remote call
    // is not queued behind the database query above.
    forestryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, silpConfiguration);
    return layout;
  }

  /**
   * Returns null when no SILP address is stored. With no database name, it builds the
   * configuration from the stored rdlp and the inspectorate parsed as an Integer; otherwise it
   * builds it from the database name.
   */
  private SilpConfiguration getSilpConfigFromPrefs()
  {
    AppProperties appProperties = AppProperties.getInstance();

    if (StringUtils.isNullOrEmpty(appProperties.getSilpAddress()))
      return null;
    else if (StringUtils.isNullOrEmpty(appProperties.getSilpDbName()))
    {
      return new SilpConfiguration(appProperties.getSilpAddress(), appProperties.getSilpPort(), appProperties.getSilpLogin(), appProperties.getSilpRdlp(),
          Integer.valueOf(appProperties.getSilpInspectorate()));
    }
    else
      return new SilpConfiguration(appProperties.getSilpAddress(), appProperties.getSilpPort(), appProperties.getSilpLogin(), appProperties.getSilpDbName());
  }

  private void showConnectingDialog()
  {
    connectingFragment = new ProgressInfoDialogFragment();
    connectingFragment.setCancelable(true);
    connectingFragment.setProgressInfo(getString(R.string.silp_config_dialog_connecting));

    // With commitAllowingStateLoss the dialog can be added even after the activity has saved its
    // state, but then the addition is not restored later.
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.add(connectingFragment, "CONNECTING");
    transaction.commitAllowingStateLoss();
  }

  public void setConfiguration(SilpConfiguration silpConfiguration)
  {
    this.silpConfiguration = silpConfiguration;
  }

  public ArrayList<String> getSelectedForestries()
  {

    if (forestryDataSet != null)
    {
      return forestryDataSet.getSelectedForestries();
    }
    return null;
  }


  /**
   * True only while the loader's status is RUNNING. False when there is no loader or when it is
   * pending or finished.
   */
  public boolean isConnecting()
  {
    return (forestryLoader != null && forestryLoader.getStatus() == Status.RUNNING);
  }

  private void invalidateOptionsMenu()
  {
    if (getActivity() != null)
    {
      getActivity().invalidateOptionsMenu();
    }
  }

  /**
   * Does nothing unless the loader is running. cancel(true) also asks AsyncTask to interrupt the
   * background thread.
   */
  public void cancelConnecting()
  {

    if (forestryLoader != null && forestryLoader.getStatus() == Status.RUNNING)
    {
      forestryLoader.cancel(true);
      if (connectingFragment != null && connectingFragment.isVisible())
      {
        connectingFragment.dismiss();
      }
    }

  }

  /**
   * Dismissing the dialog in any way, including the OK button, finishes the host activity.
   */
  private void showSomethingWentWrongDialog(String dialogMessage)
  {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.dialog_title_error);
    builder.setIcon(R.drawable.ic_action_warning);
    builder.setMessage(dialogMessage);
    builder.setPositiveButton(R.string.ok, null);

    AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialogInterface)
      {
        getActivity().finish();
      }
    });
    dialog.show();
  }


  /**
   * Runs getResult, the login check and parsing off the main thread. On failure it stores a
   * user-facing message in dialogMessage, which onPostExecute either shows or replaces by filling
   * the adapter.
   */
  private class ForestryLoader extends AsyncTask<SilpConfiguration, Void, SilpForestryItem[]>
  {
    String dialogMessage = null;

    @Override
    protected SilpForestryItem[] doInBackground(SilpConfiguration... params)
    {
      MLasForestryService mLasForestry = new MLasForestryService();
      SoapObject result = mLasForestry.getResult(params[0].getAddress(), params[0].getPort(), params[0].getLogin(), params[0].getPass(), params[0].getDbName());

      // A null result from a failed call passes this check. It then gets the connection-error
      // message, because parsing a null result returns null.
      if (!mLasForestry.isUserLoggedIn(result))
      {
        dialogMessage = getString(R.string.silp_config_dialog_can_not_auth);
        return null;
      }
      SilpForestryItem[] silpForestryItems = mLasForestry.getSilpForestryItemsFrom(result);
      if (silpForestryItems == null)
      {
        dialogMessage = getString(R.string.silp_config_dialog_connection_error);
        return null;
      }
      // A cancel that arrives during the SOAP call is honoured here, and the parsed items are
      // discarded.
      if (isCancelled())
        return null;

      return silpForestryItems;
    }

    @Override
    protected void onPostExecute(SilpForestryItem[] result)
    {
      if (isCancelled())
        return;
      // On an error the message dialog is shown and the list stays empty.
      if (dialogMessage != null)
      {
        showSomethingWentWrongDialog(dialogMessage);
        return;
      }

      // An empty or null result returns here, so the connecting dialog is dismissed only when
      // items arrived.
      if (result == null || result.length == 0)
        return;

      if (connectingFragment != null && connectingFragment.isVisible())
        connectingFragment.dismiss();

      for (SilpForestryItem forestry : result)
      {
        // The first comma token of this text is the key the adapter selects by.
        String item = forestry.forestryAddress + "," + forestry.forestryName;
        forestryDataSet.addItem(item);

      }
      forestryDataSet.notifyDataSetChanged();
      invalidateOptionsMenu();

      super.onPostExecute(result);
    }
  }

  /**
   * List adapter over the item texts. selectedForestries holds the first comma token of each
   * checked item, and each row's checkbox is redrawn from it because row views are reused.
   */
  private class ForestryDataSet extends BaseAdapter
  {
    private List<String> items = new ArrayList<String>();
    private ArrayList<String> selectedForestries = new ArrayList<String>();

    public ArrayList<String> getSelectedForestries()
    {
      return selectedForestries;
    }

    /**
     * Replaces the list object itself. getSelectedForestries and the fragment's getter hand out
     * whichever list is current, not a copy.
     */
    public void setSelectedForestries(ArrayList<String> selectedForestries)
    {
      this.selectedForestries = selectedForestries;
    }

    private LayoutInflater inflater;

    public ForestryDataSet()
    {
      this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(String item)
    {
      items.add(item);
    }

    /**
     * Rebuilds the selection from every item except those containing NO_GEOMETRY. The
     * update-project action is switched on first, then off if any selected item's trimmed text is
     * missing from forestriesFromCurrentProject. With items "01-05-1,A" and "01-05-2,B" and only
     * the first in the project, both items are selected but the action ends off.
     */
    public void selectAll()
    {
      selectedForestries.clear();
      ((SilpImportActivity) getActivity()).setEnabledUpdateProject(true);
      TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
      for (String item : items)
      {
        // nie dodawaj lasow, bez geometrii
        if (item.contains(NO_GEOMETRY))
          continue;
        splitter.setString(item);
        selectedForestries.add(splitter.next());
        if (!forestriesFromCurrentProject.contains(item.trim()))
        {
          ((SilpImportActivity) getActivity()).setEnabledUpdateProject(false);
        }
      }
      notifyDataSetChanged();
      invalidateOptionsMenu();
    }

    /**
     * Empties the selection and redraws the list. The update-project action is not touched here.
     */
    public void clearSelection()
    {
      selectedForestries.clear();
      notifyDataSetChanged();
      invalidateOptionsMenu();
    }

    @Override
    public int getCount()
    {
      return items.size();
    }

    @Override
    public Object getItem(int position)
    {
      return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      // The first comma token is the row's selection key. It is final so that the click listener
      // created below keeps this row's key.
      TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
      splitter.setString(items.get(position));
      final String forestCode = splitter.next();

      // New row: the listener is attached here, and it sets the update-project action only from
      // whether anything is selected.
      if (convertView == null)
      {
        ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.silp_import_list_item, null);
        holder.forestry = convertView.findViewById(R.id.silp_import_item_checkBox);
        holder.forestry.setText(items.get(position));

        if (!((SilpImportActivity) getActivity()).isUpdate())
        {
          holder.forestry.setEnabled(true);
          holder.forestry.setClickable(true);
          holder.forestry.setOnClickListener(new View.OnClickListener()
          {

            @Override
            public void onClick(View v)
            {
              if (((CheckBox) v).isChecked())
              {

                selectedForestries.add(forestCode);
              }
              else
              {
                selectedForestries.remove(forestCode);
              }

             ((SilpImportActivity) getActivity()).setEnabledUpdateProject(!selectedForestries.isEmpty());
              checkIfAllSelected();
              invalidateOptionsMenu();
            }
          });
        }
        else
        {
          holder.forestry.setEnabled(false);
          holder.forestry.setClickable(false);
        }

        // setChecked does not fire the OnClickListener, so restoring the state leaves
        // selectedForestries unchanged.
        holder.forestry.setChecked(selectedForestries.contains(forestCode));
        convertView.setTag(holder);
      }
      else
      {
        // Reused row: the listener is replaced because the old one captured another position's
        // key.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.forestry.setText(items.get(position));

        if (!((SilpImportActivity) getActivity()).isUpdate())
        {
          if (holder.forestry.getText().toString().contains(NO_GEOMETRY))
          {
            holder.forestry.setEnabled(false);
            holder.forestry.setClickable(false);
          }
          else
          {
            holder.forestry.setEnabled(true);
            holder.forestry.setClickable(true);
          }

          holder.forestry.setOnClickListener(new View.OnClickListener()
          {

            @Override
            public void onClick(View v)
            {
              if (((CheckBox) v).isChecked())
              {

                selectedForestries.add(forestCode);
              }
              else
              {
                selectedForestries.remove(forestCode);
              }
              // The action is switched on only if something is selected and the clicked row's own
              // trimmed text is in forestriesFromCurrentProject. Other selected items are not
              // checked.
              if(!selectedForestries.isEmpty() && forestriesFromCurrentProject.contains(((AppCompatCheckBox) v)
                      .getText().toString().trim()))
              {
                ((SilpImportActivity) getActivity()).setEnabledUpdateProject(true);
              }
              else {
                ((SilpImportActivity) getActivity()).setEnabledUpdateProject(false);
              }
              checkIfAllSelected();
              invalidateOptionsMenu();
            }
          });
        }
        else
        {
          holder.forestry.setEnabled(false);
          holder.forestry.setClickable(false);
        }
        // A reused view still shows its previous checked state, so the state is reset from the
        // selection for this position.
        holder.forestry.setChecked(selectedForestries.contains(forestCode));


      }

      return convertView;
    }

    /**
     * Unchecks the select-all box if it is checked. It never checks the box, even when every row
     * ends up selected.
     */
    private void checkIfAllSelected()
    {
      if (selectAll.isChecked())
      {
        selectAll.setChecked(false);
      }
    }
  }

  /**
   * Stored as the row view's tag so that a reused row finds its checkbox without another lookup.
   */
  public static class ViewHolder
  {
    public CheckBox forestry;
  }
}
