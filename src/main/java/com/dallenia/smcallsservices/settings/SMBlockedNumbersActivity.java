/*
 * Settings screen for the blocked-number list: a ListView shows numbers read from
 * BlockedNumbersStore, an edit field with an add button or keyboard action adds one, and each
 * row's remove icon deletes one. Adds go through BlockedNumbersAdapter.validateAndAdd, which
 * writes to the store first and updates the in-memory list only on success, while removals delete
 * from the list and pass the removed number to the store. The add area and every row are enabled
 * or disabled as whole view trees by CallServicesPrefs.isServicesEnabled(). Activity results for
 * the two request codes are only logged.
 */
package com.dallenia.smcallsservices.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.audio2.BrandTheme;
import blocking.BlockedNumbersStore;
import app.callservices.CallServicesPrefs;
import app.log2.VvmLog;

import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.widgets.SM_AppCompatEditText;
import com.lanrerex.integration.app.SM_AppCompatActivity;
import com.albebex.vvm.R;
import com.dallenia.common.app.AppApplication;

import java.util.ArrayList;

public class SMBlockedNumbersActivity extends SM_AppCompatActivity implements View.OnClickListener{

    ListView numbersList;
    BlockedNumbersAdapter adapter;
    SM_AppCompatEditText addNumberEdit;
    /**
     * Store result code for a successful add; validateAndAdd tests against the same value 1.
     */
    private final int validCode = 1;
    /**
     * Request codes that onActivityResult matches to choose which outcome to log.
     */
    private final int callScreeningRequest = 2;
    private final int phoneAppRequest = 3;

    /**
     * Ignores empty input; on success it clears the field, otherwise it shows a notice naming the
     * rejected text.
     */
    private void addNumber(){
        String value = addNumberEdit.getText().toString();
        if(!TextUtils.isEmpty(value)) {
            int validationCode = adapter.validateAndAdd(value);
            if (validationCode == validCode) {
                addNumberEdit.setText("");
            } else {
                // Code -1 picks the invalid-format message and any other non-1 code the duplicate
                // message; for example, if the store returns -1 for input "12ab", the notice is
                // the invalid-format string formatted with "12ab".
                int formatResId = validationCode == -1 ? R.string.smcallservices_invalid_number_format : R.string.smcallservices_duplicate_number_format;
                String message = String.format(getString(formatResId), value);
                VnoteHelper.showNotice(SMBlockedNumbersActivity.this, message);
            }
        }
    }

    /**
     * Sets the enabled flag on the view and, recursively, on every descendant, since disabling a
     * ViewGroup alone leaves its children enabled.
     */
    private static void setViewTreeEnabled(View viewToSet, boolean enabled) {
        viewToSet.setEnabled(enabled);
        if (viewToSet instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) viewToSet;
            for (int idx = 0; idx < group.getChildCount(); idx++)
                setViewTreeEnabled(group.getChildAt(idx), enabled);
        }
    }

    /**
     * Only request codes 2 and 3 are handled, and only by logging the app label with success or
     * failure; other codes get nothing beyond the superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == callScreeningRequest) {
            if (resultCode == RESULT_OK) {
                VvmLog.debug("'%s' is the 'Call screening app'", AppApplication.getApplication().getApplicationInfo().loadLabel(AppApplication.getApplication().getPackageManager()));
            } else {
                VvmLog.debug("Failed to set '%s' as the 'Call screening app'", AppApplication.getApplication().getApplicationInfo().loadLabel(AppApplication.getApplication().getPackageManager()));
            }
        } else if (requestCode == phoneAppRequest) {
            if (resultCode == RESULT_OK) {
                VvmLog.debug("'%s' is the 'Phone app'", AppApplication.getApplication().getApplicationInfo().loadLabel(AppApplication.getApplication().getPackageManager()));
            } else {
                VvmLog.debug("Failed to set '%s' as the 'Phone app'", AppApplication.getApplication().getApplicationInfo().loadLabel(AppApplication.getApplication().getPackageManager()));
            }
        }

    }

    @Override
    public void onClick(View v) {

        //Click on add number button
        if (v.getId() == R.id.addNumber)
            addNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       // Runs before setContentView, so it is in place when the layout is inflated.
       VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smcallservices_sm_blocked_numbers_settings_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.smcallservices_setting_activity_title));

        //Find our input field and attach action listener
        numbersList = findViewById(R.id.listview);
        addNumberEdit = findViewById(R.id.addNumberEditView);
        addNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            /**
             * Adds the number on the send or done action and on a pressed enter key.
             */
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The event may be null for IME send and done actions, hence the null check. For
                // the Enter key only ACTION_DOWN counts, so one press, which also delivers
                // ACTION_UP, adds once. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                    addNumber();
                    return true;
                }
                return false;
            }
        });

        adapter = new BlockedNumbersAdapter(getApplicationContext());
        numbersList.setAdapter(adapter);

        findViewById(R.id.addNumber).setOnClickListener(this);
        View addItemsLayout = findViewById(R.id.addItemsLayout);
        // Read once at creation; rows read it again in getView each time one is built.
        setViewTreeEnabled(addItemsLayout, CallServicesPrefs.isServicesEnabled());
    }


    /**
     * Adapter over an in-memory list of number strings that mirrors the store; position is the
     * index in that list and also serves as the item id.
     */
    public class BlockedNumbersAdapter extends BaseAdapter {

        Context context;

        ArrayList<String> numbers;

        public BlockedNumbersAdapter(Context context) {
            super();
            this.context = context;
            // The list is loaded from the store once; later changes are applied to both the store
            // and this list.
            numbers = BlockedNumbersStore.getBlockedNumbers();
        }

        public int validateAndAdd(String num){

            //Validate number before adding to list and also compare
            //against existing numbers. Add only if unique.
            int validationCode = BlockedNumbersStore.addBlockedNumber(num);

            // Only code 1 touches the list, and inserting at the front puts the newest entry
            // first; for example, adding C to [A, B] shows [C, A, B].
            if (validationCode == 1){
                numbers.add(0, num);
                SMBlockedNumbersActivity.BlockedNumbersAdapter.this.notifyDataSetChanged();
            }

            return validationCode;
        }

        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v;
            v = inflater.inflate(R.layout.smcallservices_number_list_item,
                    null);

            TextView tv = v.findViewById(R.id.tvName);
            tv.setTextColor(getColor(VnoteManager.getInstance().resolveTheme() == 1 ?
                    R.color.blocked_number_list_text_color :
                    R.color.blocked_number_list_text_color_dark));
            ImageView img = v.findViewById(R.id.imgRemove);

            tv.setText(numbers.get(position));
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // position is captured when the row is built, so the bounds check keeps a tap
                    // on a leftover row from throwing; for example, with 2 numbers left, a row
                    // built for position 2 does nothing.
                    if (position < numbers.size()){

                        // List.remove(int) returns the removed string, which is the value the
                        // store deletes; notifyDataSetChanged then rebuilds the rows so their
                        // positions match again.
                        BlockedNumbersStore.removeBlockedNumber(numbers.remove(position));
                        SMBlockedNumbersActivity.BlockedNumbersAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            // Disables the whole row, remove icon included, while services are off.
            setViewTreeEnabled(v, CallServicesPrefs.isServicesEnabled());
            return v;
        }
    }
}
