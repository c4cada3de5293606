/*
 * Lets the user pick a character encoding from a filterable list. The host activity must implement
 * OnEncodingPickedHandler, which onAttach checks. onCreateView starts LoadEncodingsTask, which
 * reads encoding definitions from assets and the recently picked codes in the background, then
 * builds an EncodingListAdapter with recent picks first and wires the text filter to it. Tapping
 * an item records its code as last picked, notifies the host and dismisses.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.encoding.EncodingDefinition;
import pl.com.norveno.android.libs.commons.encoding.EncodingFileReader;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Dialog representing list of available character encodings.
 */
public class EncodingPickerDialog extends AppCompatDialogFragment
      implements AdapterView.OnItemClickListener {

   private ListView listView;
   private EditText encodingFilterInput;
   private View loadingView;
   private OnEncodingPickedHandler mOnEncodingPickedListener;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The host is cast once here, so a host that lacks the interface fails at attach time rather
      // than on the first pick.
      try {
         mOnEncodingPickedListener = (OnEncodingPickedHandler) activity;
      } catch (ClassCastException e) {
         throw new IllegalStateException(activity.toString()
               + " must implement" + OnEncodingPickedHandler.class.getSimpleName());
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.dialog_encoding_picker, container, false);
      listView = v.findViewById(R.id.encodings_list);
      encodingFilterInput = v.findViewById(R.id.encoding_input);
      loadingView = v.findViewById(R.id.encoding_loading_progress);
      listView.setOnItemClickListener(this);

      // Loading runs off the main thread; the list has no adapter until onPostExecute sets one.
      new LoadEncodingsTask().execute();

      getDialog().setTitle(R.string.dialog_pick_encoding);
      return v;
   }

   @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int itemPos, long itemId) {
      EncodingWithLastPicked deff = (EncodingWithLastPicked) adapterView.getItemAtPosition(itemPos);
      // The pick is stored before the host is notified, so the next time the dialog opens it
      // appears among the recent picks.
      EncodingLastChoicePersister.setLastPickedCode(getActivity(), deff.getEncoding().getCode());
      if (mOnEncodingPickedListener != null) {
         mOnEncodingPickedListener.onEncodingPicked(deff.getEncoding().getCode());
      }
      dismiss();
   }


   /**
    * Pairs a definition with the flag that getView uses to highlight recent picks.
    */
   private static class EncodingWithLastPicked {
      private EncodingDefinition encoding;
      private boolean isLastPicked;

      public EncodingWithLastPicked(EncodingDefinition encoding, boolean isLastPicked) {
         this.encoding = encoding;
         this.isLastPicked = isLastPicked;
      }

      public EncodingDefinition getEncoding() {
         return encoding;
      }

      public boolean isLastPicked() {
         return isLastPicked;
      }
   }


   private class LoadEncodingsTask extends AsyncTask<Void, Void, List<EncodingWithLastPicked>> {

      @Override
      protected List<EncodingWithLastPicked> doInBackground(Void... voids) {

         // A detached fragment has no activity; returning null makes onPostExecute skip building
         // the adapter.
         Activity activity = getActivity();
         if (activity == null) {
            return null;
         }
         List<EncodingDefinition> encodings = new EncodingFileReader().getEncodingDefinitionsFromAssets(activity);
         List<String> lastUsedEncodings = EncodingLastChoicePersister.getLastPickedEncodingCodes(activity);

         List<EncodingWithLastPicked> allEncodings;

         allEncodings = EncodingListAdapter.prepareListWithLastPicked(encodings, lastUsedEncodings);
         return allEncodings;
      }

      @Override
      protected void onPostExecute(List<EncodingWithLastPicked> allEncodings) {
         if (allEncodings != null && getActivity() != null) {
            final EncodingListAdapter listAdapter = new EncodingListAdapter(getActivity(), allEncodings);
            listView.setAdapter(listAdapter);
            encodingFilterInput.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
               }

               @Override
               public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                  listAdapter.filter(charSequence.toString());
               }

               @Override
               public void afterTextChanged(Editable editable) {
               }
            });
         }
         // The loading view is hidden and the list shown in every case, even when no adapter was
         // built.
         loadingView.setVisibility(View.GONE);
         listView.setVisibility(View.VISIBLE);
      }
   }

   private static class EncodingListAdapter extends ArrayAdapter<EncodingWithLastPicked> {

      /**
       * Unfiltered copy of all entries; filter rebuilds the adapter's own list from it, so
       * filtering never loses items.
       */
      private List<EncodingWithLastPicked> baseList;

      public EncodingListAdapter(Context context, List<EncodingWithLastPicked> allEncodings) {
         super(context, VIEW_RESOURCE_ID, allEncodings);
         baseList = new ArrayList<>(allEncodings);
      }

      private static final int VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;

      /**
       * Matches the code case-insensitively anywhere in it, or the alternative code as a
       * case-sensitive prefix; for example "utf" matches a code "UTF-8", and empty text restores
       * the full list.
       */
      public void filter(String filterText) {
         this.clear();
         if (filterText == null || filterText.isEmpty()) {
            addAll(baseList);
         } else {
            List<EncodingWithLastPicked> newList = new ArrayList();
            for (EncodingWithLastPicked definition : baseList) {
               if (definition.getEncoding().getCode().toLowerCase().contains(filterText.toLowerCase())
                     || (definition.getEncoding().getAltCode() != null && definition.getEncoding().getAltCode().startsWith(filterText))) {
                  newList.add(definition);
               }
            }
            addAll(newList);
         }
      }

      /**
       * Prepares list with recently picked on top
       * @param masterList list to search elements in
       * @param toCopy list with elements to be moved up
       * @return master list with elements from toCopy on top
       */
      public static List<EncodingWithLastPicked> prepareListWithLastPicked(List<EncodingDefinition> masterList, List<String> toCopy) {
         // Recent entries keep the order of toCopy, each found definition is removed from
         // masterList so it is not listed twice, and codes with no match are ignored. Example:
         // master [A, B, C] and toCopy [C, A] give C and A flagged, then B. masterList is changed
         // in place.
         List<EncodingWithLastPicked> newList = new ArrayList<>(masterList.size());

         if (toCopy != null && !toCopy.isEmpty()) {

            for (String item : toCopy) {
               for (EncodingDefinition aMasterList : masterList) {
                  if (aMasterList.getCode().equals(item)) {
                     newList.add(new EncodingWithLastPicked(aMasterList, true));
                     masterList.remove(aMasterList);
                     // This break is needed: continuing to iterate masterList after removing from
                     // it would throw ConcurrentModificationException.
                     break;
                  }
               }
            }
         }
         for(EncodingDefinition masterItem : masterList) {
            newList.add(new EncodingWithLastPicked(masterItem, false));
         }
         return newList;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder;
         // A new row uses the EPSG list item layout with its name line hidden, so only the code
         // text shows; a recycled row reuses the holder stored in its tag.
         if (convertView == null) {
            // Tworzymy widok ze sparsowanego szablonu
            convertView = ((Activity) getContext()).getLayoutInflater()
                  .inflate(VIEW_RESOURCE_ID, parent, false);

            holder = new ViewHolder();
            holder.encoding = (TextView) convertView.findViewById(R.id.epsg_code);
            convertView.findViewById(R.id.epsg_name).setVisibility(View.GONE);
            convertView.setTag(holder);

         } else {
            holder = (ViewHolder) convertView.getTag();
         }

         EncodingWithLastPicked item = getItem(position);
         EncodingDefinition deff = item.getEncoding();

         // Row text is the code plus the alternative code in parentheses when present, for example
         // "X (Y)".
         StringBuilder codeSb = new StringBuilder();
         codeSb.append(deff.getCode());
         if (deff.getAltCode() != null) {
            codeSb.append(" (");
            codeSb.append(deff.getAltCode());
            codeSb.append(")");
         }

         holder.encoding.setText(codeSb.toString());
         // The background is set in both branches because a recycled row may still carry the
         // highlight of a previous item.
         if (item.isLastPicked()) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
         } else {
            convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
         }
         return convertView;
      }

      private class ViewHolder {
         public TextView encoding;
      }

   }

   /**
    * Basic interface for encoding picked handler.
    */
   public interface OnEncodingPickedHandler {
      /**
       * Fired when encoding was picked
       *
       * @param code code of the picked encoding
       */
      public void onEncodingPicked(String code);
   }

}
