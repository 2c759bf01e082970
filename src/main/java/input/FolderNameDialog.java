package input;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.albebex.vvm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the name of a new folder. OK is enabled only for a non-empty name that no folder has
 * yet; the trimmed name goes to the listener.
 */
public class FolderNameDialog extends AlertDialog {

    public interface FolderNameListener {
        void onFolderNameEntered(String folderName);

        void onCreateFolderCanceled();
    }

    private final EditText inputField;
    private List<String> existingNames = new ArrayList<>();
    private FolderNameListener listener;

    public FolderNameDialog(Context context, String hint) {
        super(context);
        setTitle(hint);
        inputField = new EditText(context);
        inputField.setHint(hint);
        inputField.setSingleLine(true);
        setView(inputField);
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), (DialogInterface dialog, int which) -> {
            if (listener != null) {
                listener.onFolderNameEntered(inputField.getText().toString().trim());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), (DialogInterface dialog, int which) -> {
            if (listener != null) {
                listener.onCreateFolderCanceled();
            }
        });
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateOkButton();
    }

    public EditText getInputField() {
        return inputField;
    }

    public void setExistingNames(List<String> names) {
        existingNames = names != null ? names : new ArrayList<>();
        updateOkButton();
    }

    public void setInputType(int inputType) {
        inputField.setInputType(inputType);
    }

    public void setListener(FolderNameListener listener) {
        this.listener = listener;
    }

    private void updateOkButton() {
        Button ok = getButton(BUTTON_POSITIVE);
        if (ok == null) {
            return;
        }
        String name = inputField.getText().toString().trim();
        boolean taken = false;
        for (String existing : existingNames) {
            if (existing != null && existing.trim().equalsIgnoreCase(name)) {
                taken = true;
                break;
            }
        }
        ok.setEnabled(!name.isEmpty() && !taken);
    }
}
