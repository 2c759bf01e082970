package prompts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.albebex.vvm.R;
import com.lanrerex.app.vnotes.VnoteManager;

/**
 * Asks for the sender name that outgoing vnotes carry. When it closes the listener hears 0 for a
 * saved name, 1 for a name too long to save and 2 for a dialog closed without saving.
 */
public class ConfirmDialog extends AlertDialog {
    private static final int MAX_FROM_NAME_LENGTH = 40;

    public interface ConfirmDialogListener {
        void onConfirmResult(int result);
    }

    private int result = 2;

    public ConfirmDialog(Context context, final ConfirmDialogListener listener) {
        super(context);
        final EditText nameEdit = new EditText(context);
        nameEdit.setSingleLine();
        nameEdit.setText(VnoteManager.getFromName());
        setTitle(R.string.preference_summary_from_name);
        setView(nameEdit);
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEdit.getText().toString().trim();
                if (name.length() > MAX_FROM_NAME_LENGTH) {
                    result = 1;
                } else {
                    VnoteManager.setFromNameEncrypted(name);
                    result = 0;
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onConfirmResult(result);
                result = 2;
            }
        });
    }

    public void setCancelEnabled(boolean enabled) {
        setCancelable(enabled);
        if (enabled) {
            setButton(BUTTON_NEGATIVE, getContext().getString(R.string.dialog_button_cancel), (DialogInterface.OnClickListener) null);
        }
    }
}
