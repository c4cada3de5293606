/*
 * Lists status entries loaded from NotesDatabase and lets the user add, edit or delete them. A
 * long press opens a popup menu. Edit starts AddStatus with the item's ID and text; delete asks
 * for confirmation, then removes the row from the database and the adapter. The options menu
 * starts AddStatus for a new entry, and onActivityResult reloads the whole adapter from the
 * database. The database helper is opened and closed around each use rather than kept open.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Status extends ListActivity {

    /**
     * Request codes for starting AddStatus; onActivityResult also compares the returned result
     * code against them.
     */
    static int ADD_STATUS = 2;
    static int EDIT_STATUS = 1;
    /**
     * Backs the list view. It is a field so the listeners and onActivityResult can change the
     * shown items.
     */
    ArrayAdapter<StatusItem> adapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final so the delete confirmation handler can reopen this same helper later.
        final NotesDatabase db = new NotesDatabase(this);
        db.open();
        ArrayList<StatusItem> statuses = new ArrayList<>(db.getStatus());
        db.close();

        // simple_list_item_1 shows each StatusItem through its toString.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, statuses);
        setListAdapter(adapter);

        ListView mListView = getListView();
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                PopupMenu popup = new PopupMenu(parent.getContext(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_status, popup.getMenu());

                // Force the popup menu to show its icons via the hidden helper.
                try {
                    // Looks up the private field by name because the helper is not public API. If
                    // the field or method is absent, the exception is caught and the menu shows
                    // without icons.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Captured now so the menu handlers act on the item that was long-pressed.
                final StatusItem status = (StatusItem) parent.getItemAtPosition(position);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();

                    if (id == R.id.menuItemEditStatus) {
                            Intent i = new Intent(getApplicationContext(), AddStatus.class);
                            // AddStatus receives the ID and current text so it can edit the
                            // existing row.
                            i.putExtra("StatusID", status.getStatusId());
                            i.putExtra("StatusText", status.getStatusText());
                            startActivityForResult(i, EDIT_STATUS);
                        adapter.notifyDataSetChanged();
                    } else if (id == R.id.menuItemDeleteStatus) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(
                                parent.getContext());

                        String question = getResources().getString(R.string.delete_status_confirmation);
                        String itemName = parent.getItemAtPosition(position).toString();
                        // The message has the form: question, space, quote, name, quote, space,
                        // question mark.
                        String confirmationMessage = question + " \"" + itemName + "\" ?";
                        Spannable span = new SpannableString(confirmationMessage);
                        // Let q be the question length and n the name length. The green span runs
                        // from q+1 up to q+3+n and covers both quotes and the name; the italic
                        // span runs from q+2 up to q+2+n and covers the name alone. For example,
                        // question "Delete" and name "Done" give Delete "Done" ?, with green from
                        // index 7 up to 13 and italic from 8 up to 12.
                        span.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)),  question.length() + 1,  question.length() + 3 + itemName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new StyleSpan(Typeface.ITALIC),  question.length() + 2,  question.length() + 2 + itemName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                         adb.setTitle(getResources().getString(R.string.delete_status));
                            adb.setMessage(span);
                            adb.setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            db.open();
                                            // The row is deleted by ID, and the same StatusItem
                                            // object is removed from the adapter, so the list
                                            // matches without a reload.
                                            db.deleteStatus(status.getStatusId());
                                            adapter.remove(status);

                                            adapter.notifyDataSetChanged();
                                            db.close();
                                        }
                                    });

                        adb.setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss(); // Close the dialog
                                    }
                                });
                        AlertDialog alert = adb.create();
                        alert.show();
                    }
                        // Returning false reports the menu click as not handled by this listener.
                        return false;
                    }
                });

                popup.show();

                // Returning true consumes the long press, so no ordinary item click follows.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.status, menu); // inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_status) {
            Intent intent = new Intent(this, AddStatus.class);
            // Starts AddStatus with request code ADD_STATUS for a new entry.
            startActivityForResult(intent, ADD_STATUS);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before data is read, so the extras are touched only for other
        // results.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else {
            Bundle extras = data.getExtras();
            String text = extras.getString("StatusText");

            // The reload runs only when the result code itself equals ADD_STATUS or EDIT_STATUS;
            // any other non-cancelled result leaves the list unchanged.
            if(resultCode == ADD_STATUS || resultCode == EDIT_STATUS) {
                // On add and on edit the whole list is reloaded from the database, so each item
                // carries its ID from there.
                adapter.clear();
                final NotesDatabase db = new NotesDatabase(this);
                db.open();
                adapter.addAll(db.getStatus());
                adapter.notifyDataSetChanged();
                db.close();
            }
            // The base handler receives RESULT_CANCELED rather than the code that arrived.
            super.onActivityResult(requestCode, Activity.RESULT_CANCELED, data);
        }
    }
}
