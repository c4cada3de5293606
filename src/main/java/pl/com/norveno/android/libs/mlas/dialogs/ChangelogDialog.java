/*
 * Displays the bundled changelog XML (R.raw.changelog) as a list and records which version the
 * user has acknowledged. showIfNecessary compares the stored last-seen version with the first
 * version element in the XML. It adds this fragment only when the two differ and no fragment with
 * the given tag is present. onCreateDialog flattens up to three version elements into
 * FlatChangeList rows of version, added and fixed entries, which ChangesAdapter renders with one
 * layout per row type. Pressing OK stores the current first version in AppProperties, so the
 * dialog is not offered again until that entry changes.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ChangelogDialog extends AppCompatDialogFragment {

    /**
     * Wczytuje najnowsza wersje zmian
     * @return Najnowsza wersja zmian
     */
    private String readLatestVersion(AppCompatActivity activity) {
        // The XML is parsed again on every call. Any parse or resource error is printed, and the
        // method then falls through to return null.
        try {
            InputStream inputFile = activity.getResources().openRawResource(R.raw.changelog);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(inputFile);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("version");

            // The method returns on the first element node. The latest version is therefore
            // whichever version element comes first in document order, not the highest number.
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    return eElement.getAttribute("name").trim();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_changelog, null);

        ListView changesList = view.findViewById(R.id.changelog_list);
        // loadChanges parses the XML on the main thread every time the dialog is created,
        // including after recreation.
        changesList.setAdapter(new ChangesAdapter(loadChanges()));

        TextView changelogLink = view.findViewById(R.id.changelog_link);
        changelogLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Hands the URI to whichever app handles ACTION_VIEW for it, started from the
                // hosting activity.
                i.setData(Uri.parse("https://www.product-site.example/"));
                getActivity().startActivity(i);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_list)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The version is recorded only on OK. Closing the dialog with back or an
                        // outside touch stores nothing, so showIfNecessary will offer it again.
                        AppProperties.getInstance().setLastChangelogVersion(readLatestVersion((AppCompatActivity) getActivity()));
                    }
                })
                .create();
        return dialog;
    }

    /**
     * Display-only adapter over the flattened rows; it keeps the list it is given and does not
     * change it.
     */
    private class ChangesAdapter extends BaseAdapter {
        private List<FlatChangeList> changeList;

        public ChangesAdapter(List<FlatChangeList> changeList) {
            this.changeList = changeList;
        }

        @Override
        public int getCount() {
            return changeList.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // Every position is disabled, so rows are shown but cannot be selected or clicked.
            return false;
        }

        @Override
        public Object getItem(int position) {
            return changeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row type as the id, so ids repeat across rows. BaseAdapter does not report
            // stable ids, so the list does not rely on them.
            return changeList.get(position).changeType.viewId;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of FlatChangeType values. Their viewId values 0, 1 and 2 are
            // used directly as view types, and ListView requires every type to lie between 0 and
            // this count minus one.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return changeList.get(position).changeType.viewId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView only passes back a convertView of the same view type, so a recycled view's
            // tag holds a ViewHolder for the matching layout.
            int viewType = getItemViewType(position);
            ViewHolder holder = null;
            if (FlatChangeList.FlatChangeType.VERSION.viewId == viewType) {
                if (convertView != null && convertView.getTag() != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_change_header, parent, false);
                    holder = new ViewHolder((TextView) convertView.findViewById(R.id.change_item_head));
                    convertView.setTag(holder);
                }

            } else if (FlatChangeList.FlatChangeType.ADDED.viewId == viewType) {
                if (convertView != null && convertView.getTag() != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_change_added, parent, false);
                    holder = new ViewHolder((TextView) (convertView.findViewById(R.id.change_item_change)));
                    convertView.setTag(holder);
                }

            } else {
                if (convertView != null && convertView.getTag() != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_change_fix, parent, false);
                    holder = new ViewHolder((TextView) (convertView.findViewById(R.id.change_item_change)));
                    convertView.setTag(holder);
                }
            }
            holder.textView.setText(changeList.get(position).text);
            return convertView;
        }
    }

    /**
     * Caches the single TextView of a row layout as the view's tag, so findViewById runs only when
     * a row is first inflated.
     */
    public class ViewHolder {
        public final TextView textView;

        public ViewHolder(TextView textView) {
            this.textView = textView;
        }
    }

    /**
     * Metoda wczytuje listę zmian z zasobu R.raw.changelog
     * Listowane są 3 ostatnie wersje
     *
     * @return Lista zmian
     */
    private List<FlatChangeList> loadChanges() {
        // Rows are appended in document order: for each version its header, then all of its added
        // entries, then all of its fixed entries. For example, a version with two added entries
        // and one fixed entry yields VERSION, ADDED, ADDED, FIXED.
        List<FlatChangeList> changeList = new ArrayList<FlatChangeList>();
        try {
            InputStream inputFile = getActivity().getResources().openRawResource(R.raw.changelog);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(inputFile);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("version");

            // Caps the list at the first three version elements; if the XML has fewer, all of them
            // are used.
            int endIndex = nList.getLength() >= 3 ? 3 : nList.getLength();

            for (int i = 0; i < endIndex; i++) {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    changeList.add(new FlatChangeList(eElement.getAttribute("name"), FlatChangeList.FlatChangeType.VERSION));

                    // getElementsByTagName searches every descendant, not only direct children, so
                    // nested added elements are collected too.
                    NodeList added = eElement.getElementsByTagName("added");
                    for (int j = 0; j < added.getLength(); j++) {
                        Node addedNode = added.item(j);
                        if (addedNode.getNodeType() == Node.ELEMENT_NODE) {
                            // The row text is the value of the element's first child node, i.e.
                            // its leading text.
                            changeList.add(new FlatChangeList(addedNode.getFirstChild().getNodeValue(), FlatChangeList.FlatChangeType.ADDED));
                        }
                    }
                    NodeList fixed = eElement.getElementsByTagName("fixed");
                    for (int j = 0; j < fixed.getLength(); j++) {
                        Node fixedNode = fixed.item(j);
                        if (fixedNode.getNodeType() == Node.ELEMENT_NODE) {
                            changeList.add(new FlatChangeList(fixedNode.getFirstChild().getNodeValue(), FlatChangeList.FlatChangeType.FIXED));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure the rows collected so far are still returned, so the list can be partial
            // or empty.
            e.printStackTrace();
        }
        return changeList;
    }

    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node.getNodeValue();
    }

    /**
     * The tag check prevents a second copy from being added while one with the same tag is already
     * in the activity's fragment manager.
     */
    public void showIfNecessary(AppCompatActivity activity, String tag) {
        String lastVersion = AppProperties.getInstance().getLastChangelogVersion();
        String newVersion = readLatestVersion(activity);
        // Any mismatch between the two strings triggers the dialog; versions are not compared by
        // order.
        if(!lastVersion.equals(newVersion)){
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if(fragmentManager.findFragmentByTag(tag)==null){
                try {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(this, tag);
                    // commitAllowingStateLoss lets the fragment be added even after the activity
                    // has saved its state, where commit would throw. In that case the addition can
                    // be lost if the activity is later restored.
                    ft.commitAllowingStateLoss();
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One row of the flattened changelog: the text to show and the type that selects its layout.
     */
    private static class FlatChangeList {


        public final String text;
        public final FlatChangeType changeType;

        public FlatChangeList(String text, FlatChangeType changeType) {
            this.text = text;
            this.changeType = changeType;
        }

        public enum FlatChangeType {
            /**
             * These viewId values double as adapter view types, so they must stay 0 to n-1 and
             * match getViewTypeCount.
             */
            VERSION(0), ADDED(1), FIXED(2);

            private FlatChangeType(int viewId) {
                this.viewId = viewId;
            }

            public final int viewId;
        }
    }
}
