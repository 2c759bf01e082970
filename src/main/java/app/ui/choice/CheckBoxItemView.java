/*
 * Deprecated list row that inflates the given layout into itself and mirrors a Checkable state
 * onto the checkbox with id checkbox, so a list can check the row as a whole.
 */
package app.ui.choice;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.lanrerex.app.widgets.SM_AppCompatCheckBox;
import com.albebex.vvm.R;

@Deprecated
public class CheckBoxItemView extends FrameLayout implements Checkable {

    private SM_AppCompatCheckBox checkBox;
    private boolean checked = false;

    public CheckBoxItemView(Context context, int layoutResId)
    {
        super(context);
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        checkBox = (SM_AppCompatCheckBox) findViewById(R.id.checkbox);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * isChecked reads the field, so both are updated together here.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        checkBox.setChecked(checked);
    }

    public void toggle() {
        setChecked(!checked);
    }
}
