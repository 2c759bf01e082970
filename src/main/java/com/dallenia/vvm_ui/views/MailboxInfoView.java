/*
 * Builds the mailbox status header: last-update time, an unread/total count, either a quota bar or
 * a "mailbox full" link, a premium subscribe button and a drive backup banner. The owner wires it
 * up by calling configureDriveBackup with its activity, then updateDriveBackupVisibility, and
 * calls refresh whenever subscription state may have changed. Two flags decide what the update
 * methods may show. subscribeVisible decides whether updateSubscribeButton touches the button at
 * all. driveBackupEnabled must be true before the banner can appear.
 */
package com.dallenia.vvm_ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallenia.common.utils.CellularNetworkHelper;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.smgdrive.SMGDriveController;
import com.dallenia.vvm_ui.activities.SettingsBackupRestoreActivity;

import app.log2.VvmLog;
import app.notify.VttSubscriptionManager;
import app.remoteconfig.RemoteConfigHelper;
import app.resources.ColorRes;
import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.BrandColors;

public class MailboxInfoView extends FrameLayout {

    private TextView updateTimeText;
    private TextView countText;

    private TextView mailboxFullText;
    private ProgressBar quotaProgress;
    private Button subscribeButton;
    /**
     * When false, updateSubscribeButton does nothing, so the button keeps the visibility
     * setSubscribeVisible gave it.
     */
    private boolean subscribeVisible = true;
    /**
     * Set only by configureDriveBackup; until it is true, updateDriveBackupVisibility always hides
     * the banner.
     */
    private boolean driveBackupEnabled = false;

    public MailboxInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MailboxInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds2.layoutMailboxInfoView, this);

        updateTimeText = findViewById(ViewIds.mailboxUpdateTime);
        countText = findViewById(ViewIds.mailboxMessageCount);
        subscribeButton = findViewById(ViewIds.subscribeToPremiumButton);
        // The fill is recoloured only for a GradientDrawable background; any other background
        // keeps its layout colour.
        if (subscribeButton.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) subscribeButton.getBackground()).setColor(BrandColors.getDividerColor(getContext()));
        }
        if (BrandColors.hasBrandColors()) {
            // White text when the toolbar is white, black otherwise; without brand colours the
            // layout's text colour stays.
            subscribeButton.setTextColor(BrandColors.isWhiteToolbar(getContext())?Color.WHITE:Color.BLACK);
        }
        // Runs during construction with subscribeVisible still true, so the button starts shown or
        // hidden according to trial eligibility.
        updateSubscribeButton();

        mailboxFullText = findViewById(ViewIds.mailboxFullText);
        quotaProgress = findViewById(ViewIds.mailboxQuotaProgress);
    }

    /**
     * Only stores the flag and wires the banner; whether it is shown is decided later by
     * updateDriveBackupVisibility. Passing false leaves any earlier listener and text in place.
     */
    public void configureDriveBackup(boolean visible, Activity activity) {
        driveBackupEnabled = visible;
        if (visible) {
            findViewById(ViewIds.driveBackupBanner).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, SettingsBackupRestoreActivity.class));
                }
            });
            TextView driveBackup = findViewById(ViewIds.driveBackupText);
            // The text is the prompt, two spaces, then the link text; highlightTextMatches colours
            // the part matching the link text in the brand background colour.
            String driveBackupText = activity.getString(StringIds.driveBackupPrompt) + "  " +
                    activity.getString(StringIds.driveBackupLink);
            ViewUtils.highlightTextMatches(driveBackup, driveBackupText,
                    activity.getString(StringIds.driveBackupLink), BrandColors.getBackgroundColor(activity));
        }
    }

    public void updateQuota(QuotaRootInfo quota) {
        // With auto-save on, both quota views are hidden and quota is not read.
        if (PreferenceStore.getAutoSave()) {
            mailboxFullText.setVisibility(GONE);
            quotaProgress.setVisibility(GONE);
        } else {
            // Exactly one of the two views is shown. For example, usage 85 sets the bar to 85 and
            // shows it. Usage 100 or above hides the bar and shows the full text instead.
            int usage = quota.getMaxUsagePercent();
            quotaProgress.setProgress(usage);
            mailboxFullText.setVisibility(usage >= 100 ? VISIBLE : GONE);
            quotaProgress.setVisibility(usage >= 100 ? GONE : VISIBLE);
        }
    }

    public void refresh() {
        updateSubscribeButton();
    }

    public void setMessageCount(int unread, int total) {
        // For example, 3 unread of 10 gives "(3/10)".
        countText.setText(String.format("(%d/%d)", unread, total));
    }

    public void setSubscribeVisible(boolean visible) {
        subscribeVisible = visible;
        // Shows or hides the button directly; when true, a later updateSubscribeButton can still
        // hide it.
        subscribeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void updateSubscribeButton() {
        if (subscribeVisible) {
            VvmLog.debug("updateSubscribeToPremiumBtn: FreeTrialInfo:%s VVMSubscription:%s", PreferenceStore.getFreeTrialInfo(), PreferenceStore.getVvmSubscription());
            // The button is shown only when the user is trial-eligible and airplane mode is off;
            // the label then depends on whether the trial is already running.
            if (VttSubscriptionManager.isTrialEligible() && !CellularNetworkHelper.isAirplaneModeOn()) {
                subscribeButton.setVisibility(VISIBLE);

                if (VttSubscriptionManager.isFreeTrialActive()) {
                    subscribeButton.setText(StringIds.subscribeTrialActiveLabel);
                } else {
                    subscribeButton.setText(StringIds.subscribeToPremiumLabel);
                }
            } else {
                subscribeButton.setVisibility(GONE);
            }
        }
    }

    public void updateDriveBackupVisibility() {
        // The banner slides in only when configureDriveBackup enabled it, remote config allows
        // backup/restore, and backup is not yet turned on. Otherwise it is hidden at once, without
        // animation.
        if (driveBackupEnabled
                && RemoteConfigHelper.isBackupRestoreEnabled()
                && !SMGDriveController.isBackupEnabled()) {
            ViewUtils.showViewSlideIn(findViewById(ViewIds.driveBackupBanner));
        } else {
            findViewById(ViewIds.driveBackupBanner).setVisibility(GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setOnMailboxFullClickHereListener(OnClickListener listener) {
        String text = getContext().getString(StringIds.mailboxFullClickHere);
        // The whole click-here string is linkified in the error colour, and the listener runs when
        // it is tapped.
        ViewUtils.linkifyText(mailboxFullText, text, getContext().getColor(ColorRes.colorError), true, listener);
    }

    public void setOnSubscribeToPremiumBtnClickListener(OnClickListener listener) {
        if (subscribeButton != null) {
            subscribeButton.setOnClickListener(listener);
        }
    }

    public void setUpdateTime(long timestamp) {
        // A timestamp of 0 makes the format string empty, so the text is cleared and the formatted
        // date argument is ignored. Any other value fills the last-updated format with the
        // formatted date.
        updateTimeText.setText(String.format(timestamp == 0 ? "" : getContext().getString(StringIds.lastUpdatedFormat),
                DateTimeFormats.formatDateTime(timestamp, 1, 0, 0)));
    }
}
