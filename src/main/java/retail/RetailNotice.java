package retail;

import android.app.Activity;
import android.widget.Toast;

import com.albebex.vvm.R;

/**
 * The notice a store demo device shows in place of the inbox.
 */
public class RetailNotice {

    public static void show(Activity activity) {
        Toast.makeText(activity.getApplicationContext(), R.string.retail_notice_message, Toast.LENGTH_LONG).show();
    }
}
