package ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.albebex.vvm.R;
import com.lanrerex.app.widgets.SM_AppCompatCheckBox;
import com.lanrerex.app.widgets.SM_AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

import app.audio2.BrandTheme;

/**
 * The app's alert dialog: an AlertDialog whose body can hold a custom view, a text field, a list
 * of choices and a row of check boxes, and whose buttons take buttonColor's colour when shown.
 */
public class AlertDialog2 extends AlertDialog {

    private View customView;
    private LinearLayout body;
    private SM_AppCompatEditText editText;
    private ListView listView;
    private List<SM_AppCompatCheckBox> checkBoxes;
    private boolean defaultStyle;
    private boolean positiveEnabled = true;

    protected AlertDialog2(Context context) {
        super(context);
    }

    /**
     * Sets the whole body of the dialog; takes effect when set before the dialog is first shown.
     */
    protected void setDialogView(View view) {
        setView(view);
    }

    @Override
    public void setView(View view) {
        customView = view;
        super.setView(view);
    }

    public void setCustomView(View view) {
        setView(view);
    }

    public void setMessageText(CharSequence message) {
        setMessage(message);
    }

    /**
     * The text field of a dialog built with useDefaultStyle, else null.
     */
    public SM_AppCompatEditText getEditText() {
        return editText;
    }

    @Override
    public ListView getListView() {
        return listView != null ? listView : super.getListView();
    }

    /**
     * State of the check box at index, as set by setCheckboxes; false when there is none.
     */
    public boolean isItemChecked(int index) {
        return checkBoxes != null && index >= 0 && index < checkBoxes.size() && checkBoxes.get(index).isChecked();
    }

    /**
     * State of the index-th check box or switch of the custom view, in layout order.
     */
    public boolean isOptionChecked(int index) {
        List<CompoundButton> options = new ArrayList<CompoundButton>();
        collectOptions(customView, options);
        return index >= 0 && index < options.size() && options.get(index).isChecked();
    }

    private static void collectOptions(View view, List<CompoundButton> out) {
        if (view instanceof CompoundButton) {
            out.add((CompoundButton) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectOptions(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Shows the names as a list; a tap reports the row to the listener and closes the dialog. With
     * checkable rows, the tapped row is marked and the dialog stays open. Called again on a dialog
     * already shown, it replaces the rows.
     */
    public void setChoiceItems(CharSequence[] names, boolean checkable, DialogInterface.OnClickListener listener) {
        int layout = checkable ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1;
        setList(new ArrayAdapter<CharSequence>(getContext(), layout, names),
                checkable ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE, -1, listener, !checkable);
    }

    private void setList(ListAdapter adapter, int choiceMode, int checkedItem,
                         final DialogInterface.OnClickListener listener, final boolean dismissOnClick) {
        if (listView == null) {
            listView = new ListView(getContext());
            addToBody(listView);
        }
        listView.setAdapter(adapter);
        listView.setChoiceMode(choiceMode);
        if (checkedItem >= 0) {
            listView.setItemChecked(checkedItem, true);
            listView.setSelection(checkedItem);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onClick(AlertDialog2.this, position);
                }
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });
    }

    private void setCheckboxes(CharSequence[] labels, boolean[] checked,
                               final DialogInterface.OnMultiChoiceClickListener listener) {
        if (labels == null) {
            return;
        }
        checkBoxes = new ArrayList<SM_AppCompatCheckBox>();
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            SM_AppCompatCheckBox box = new SM_AppCompatCheckBox(getContext(), null);
            box.setText(labels[i]);
            box.setChecked(checked != null && i < checked.length && checked[i]);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (listener != null) {
                        listener.onClick(AlertDialog2.this, index, isChecked);
                    }
                }
            });
            checkBoxes.add(box);
            addToBody(box);
        }
    }

    private void useTextField() {
        editText = new SM_AppCompatEditText(getContext(), null);
        editText.setSingleLine(true);
        addToBody(editText);
    }

    /**
     * Parts of the body are stacked under the custom view, if any.
     */
    private void addToBody(View view) {
        if (body == null) {
            body = new LinearLayout(getContext());
            body.setOrientation(LinearLayout.VERTICAL);
            View custom = customView;
            if (custom != null) {
                body.addView(custom);
            }
            super.setView(body);
        }
        body.addView(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Button positive = getButton(BUTTON_POSITIVE);
        if (positive != null && !positiveEnabled) {
            positive.setEnabled(false);
        }
        if (!defaultStyle) {
            applyTheme();
        }
    }

    /**
     * Gives the buttons the colour of buttonColor.
     */
    public void applyTheme() {
        int color = buttonColor(getContext());
        int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
        for (int w : which) {
            Button button = getButton(w);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    /**
     * A dialog button's text colour for a dialog's context: the brand accent's dark shade on a light dialog, the
     * fixed accent_light on a dark one.
     */
    public static int buttonColor(Context context) {
        TypedValue background = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        return ColorUtils.calculateLuminance(background.data) > 0.5 ? BrandTheme.getAccentDarkColor(context)
                : ContextCompat.getColor(context, R.color.accent_light);
    }

    /**
     * Collects the parts of an AlertDialog2 and builds it in create().
     */
    public static class AlertDialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int iconId;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private boolean positiveEnabled = true;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;
        private DialogInterface.OnKeyListener onKeyListener;
        private View view;
        private ListAdapter adapter;
        private CharSequence[] choiceNames;
        private boolean choiceCheckable;
        private int choiceMode;
        private int checkedItem = -1;
        private boolean dismissOnClick;
        private DialogInterface.OnClickListener itemListener;
        private CharSequence[] checkboxLabels;
        private boolean[] checkboxStates;
        private DialogInterface.OnMultiChoiceClickListener checkboxListener;
        private boolean defaultStyle;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        public AlertDialogBuilder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public AlertDialogBuilder setTitleRes(int titleId) {
            return setTitle(titleId);
        }

        public AlertDialogBuilder setTitleText(CharSequence title) {
            return setTitle(title);
        }

        public AlertDialogBuilder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertDialogBuilder setMessageRes(int messageId) {
            return setMessage(messageId);
        }

        public AlertDialogBuilder setMessageResource(int messageId) {
            return setMessage(messageId);
        }

        public AlertDialogBuilder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        public AlertDialogBuilder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /**
         * A positive button that starts enabled or disabled.
         */
        public AlertDialogBuilder setPositiveButtonWithFlag(int textId, boolean enabled, DialogInterface.OnClickListener listener) {
            positiveEnabled = enabled;
            return setPositiveButton(textId, listener);
        }

        public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * A Cancel button that hands the dialog to the listener.
         */
        public AlertDialogBuilder setNegativeButton(final DialogInterface.OnCancelListener listener) {
            return setNegativeButton(context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel(dialog);
                    }
                }
            });
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public AlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            onKeyListener = listener;
            return this;
        }

        public AlertDialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * Rows from the adapter. With a listener, a tap reports the row and closes the dialog;
         * without one, taps toggle the rows' checked state and the dialog stays open.
         */
        public AlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            this.adapter = adapter;
            this.itemListener = listener;
            this.choiceMode = listener == null ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE;
            this.dismissOnClick = listener != null;
            return this;
        }

        public AlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            this.adapter = adapter;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            this.choiceMode = ListView.CHOICE_MODE_SINGLE;
            this.dismissOnClick = false;
            return this;
        }

        public AlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(new ArrayAdapter<CharSequence>(context,
                    android.R.layout.simple_list_item_single_choice, context.getResources().getTextArray(itemsId)),
                    checkedItem, listener);
        }

        public AlertDialogBuilder setChoiceItems(CharSequence[] names, boolean checkable, DialogInterface.OnClickListener listener) {
            this.choiceNames = names;
            this.choiceCheckable = checkable;
            this.itemListener = listener;
            return this;
        }

        /**
         * One check box per label under the message; null labels add none.
         */
        public AlertDialogBuilder setCheckboxes(CharSequence[] labels, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) {
            checkboxLabels = labels;
            checkboxStates = checked;
            checkboxListener = listener;
            return this;
        }

        /**
         * The dialog gets a text field (getEditText) and leaves its button colours to the caller.
         */
        public AlertDialogBuilder useDefaultStyle() {
            defaultStyle = true;
            return this;
        }

        public AlertDialog2 create() {
            AlertDialog2 dialog = new AlertDialog2(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            dialog.positiveEnabled = positiveEnabled;
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (defaultStyle) {
                dialog.defaultStyle = true;
                dialog.useTextField();
            }
            if (adapter != null) {
                dialog.setList(adapter, choiceMode, checkedItem, itemListener, dismissOnClick);
            } else if (choiceNames != null) {
                dialog.setChoiceItems(choiceNames, choiceCheckable, itemListener);
            }
            dialog.setCheckboxes(checkboxLabels, checkboxStates, checkboxListener);
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            dialog.setOnKeyListener(onKeyListener);
            return dialog;
        }

        public AlertDialog2 show() {
            AlertDialog2 dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * The same builder under its shorter name.
     */
    public static class Builder extends AlertDialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
