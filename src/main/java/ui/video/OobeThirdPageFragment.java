package ui.video;

import com.albebex.vvm.R;

/** Third onboarding page: the premium features. */
public class OobeThirdPageFragment extends OobeFirstPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.oobe_premium_title;
    }

    @Override
    protected int getTextRes() {
        return R.string.oobe_premium_text;
    }
}
