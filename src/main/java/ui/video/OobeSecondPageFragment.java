package ui.video;

import com.albebex.vvm.R;

/** Second onboarding page: the transcription plans. */
public class OobeSecondPageFragment extends OobeFirstPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.oobe_plans_title;
    }

    @Override
    protected int getTextRes() {
        return R.string.oobe_plans_text;
    }
}
