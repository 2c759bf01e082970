package ui.video;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.albebex.vvm.R;

/**
 * First onboarding page: the welcome. The other pages show their own title and text the same way.
 */
public class OobeFirstPageFragment extends Fragment {

    protected int getTitleRes() {
        return R.string.oobe_welcome_title;
    }

    protected int getTextRes() {
        return R.string.oobe_welcome_text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int padding = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(inflater.getContext());
        title.setText(getTitleRes());
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        TextView text = new TextView(inflater.getContext());
        text.setText(getTextRes());
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER);
        page.addView(title);
        page.addView(text);
        return page;
    }
}
