/*
 * Shows short messages as rows in one shared bottom sheet, falling back to a platform Toast when
 * the caller's context is not an AppCompatActivity. All state is static: the single fragment, the
 * backing list, the adapter bound to that list, and a flag recording whether the sheet is up.
 * enqueue appends to the list and either refreshes the visible sheet or shows it for the first
 * time. A row tap, a button tap, or cancelling the sheet empties the list, and onDestroy clears
 * the flag so the next enqueue shows the sheet again. getInstance must be called first, because it
 * is what creates the list.
 */
package app.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.logging.DebugLog;

import com.albebex.vvm.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class ToastBottomSheet extends BottomSheetDialogFragment {

    /**
     * Set when show is called and cleared only in onDestroy. Messages queued in between are added
     * to the open sheet instead of opening a second one.
     */
    private static boolean sheetShowing;
    private static ToastBottomSheet instance;
    /**
     * A single list shared by the fragment and the adapter. Adding to it and then calling
     * notifyDataSetChanged is enough to make the open sheet show the new row.
     */
    private static ArrayList<ToastItem> items;
    private static ToastAdapter adapter;

    public static ToastBottomSheet getInstance() {
        // Creating the list together with the fragment keeps items non-null for every caller that
        // obtains the sheet through this method.
        if (instance == null) {
            instance = new ToastBottomSheet();
            items = new ArrayList<>();
        }
        return instance;
    }


    /**
     * method that acts as a bottom sheet toast
     *
     * @param context the context
     * @param message the message to display.
     */
    public void showMessage(Context context, String message) {
        enqueue(context, message, null, null);
    }

    /**
     * A non-null buttonName turns the row into a button that starts intent; with a null buttonName
     * the intent is ignored. When the context is not an AppCompatActivity, the message is not
     * added to the list at all and only the Toast is shown.
     */
    public void enqueue(Context context, String message, String buttonName, Intent intent) {
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            items.add(new ToastItem(message, buttonName, intent));
            if (sheetShowing) {
                // The adapter exists only after onCreateView has run. If the sheet was shown but
                // its view is not yet built, the new item is still in the list and is picked up
                // when the adapter is created.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                instance.show(activity.getSupportFragmentManager(), "modal_bottom_sheet");
                sheetShowing = true;
            }
            DebugLog.logDebug(6, "BSDing '" + message + "'");
        } else {
            DebugLog.logDebug(6, "Toasting '" + message + "'");
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dropping the queued messages on cancel means a later enqueue opens a sheet holding only
        // the new message.
        items.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_modal, container, false);
        ListView listView = view.findViewById(R.id.listViewOptions);
        // A tap on any row, whatever its position, discards every queued message and closes the
        // sheet.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            items.clear();
            dismiss();
        });
        // A new adapter is made for each view creation, replacing the static reference so that
        // enqueue notifies the adapter of the current view.
        adapter = new ToastAdapter(inflater.getContext(), items);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sheetShowing = false;
    }


    /**
     * The view type is 0 for a text-only row and 1 for a row with a button. getViewTypeCount
     * returning 2 makes the ListView recycle a row only into a slot of the same type, so a
     * convertView always already has the layout that getView expects.
     */
    private static class ToastAdapter extends ArrayAdapter<ToastItem> {

        public ToastAdapter(Context context, ArrayList<ToastItem> items) {
            super(context, 0, items);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the outer class's static items, which is the same list passed to super, so
            // positions line up with the adapter's count.
            ToastItem item = items.get(position);
            return item.getType();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ToastItem item = items.get(position);
            if (convertView == null) {
                if (item.getType() == 1) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_toast_button_item, null);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_toast_item, null);
                }
            }
            if (item.getType() == 1) {
                TextView button = convertView.findViewById(R.id.toast_button);
                button.setText(item.getLabel());
                // The click listener is rebound on every getView call, so a recycled button always
                // starts the intent of the row now shown. It then clears the queue and closes the
                // sheet, the same as a row tap.
                button.setOnClickListener(v -> {
                    getContext().startActivity(item.getIntent());
                    ToastBottomSheet.getInstance().clearItems();
                    ToastBottomSheet.getInstance().dismiss();
                });
            }

            // Both layouts are looked up for toast_item, so the message text is set the same way
            // for both row types.
            TextView tvName = convertView.findViewById(R.id.toast_item);
            tvName.setText(item.getText());

            return convertView;
        }
    }

    private static class ToastItem {
        private final int type;
        private final String label;
        private final Intent intent;
        private final String text;

        public ToastItem(String message, String label, Intent intent) {
            // items with a button label use the button row layout (type 1)
            this.type = label == null ? 0 : 1;
            this.text = message;
            this.label = label;
            this.intent = intent;
        }

        public String getLabel() {
            return label;
        }

        public Intent getIntent() {
            return intent;
        }

        public String getText() {
            return text;
        }

        public int getType() {
            return type;
        }
    }

}
