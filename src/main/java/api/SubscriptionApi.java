package api;

import app.freetrial.FreeTrialInfo;
import app.notify.VttSubscriptionManager;

/**
 * The account's free trial as Kill Bill holds it: the trial is read after VttSubscriptionManager
 * has synced the account's custom fields, and each answer comes through the callback on the thread
 * that the sync ends on.
 */
public class SubscriptionApi {

    private static final SubscriptionApi instance = new SubscriptionApi();

    public static SubscriptionApi getInstance() {
        return instance;
    }

    /**
     * The days left of the free trial, as a number: 0 or fewer once it has ended, -1 without one.
     */
    public void getFreeTrialDays(TrialDaysCallback callback) {
        VttSubscriptionManager.syncAccountCustomFields(new VttSubscriptionManager.CustomFieldsCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(String.valueOf(FreeTrialInfo.getActiveDaysRemaining()));
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * "YES" or "NO" twice, for an account that may take a trial: over60Days when it has had none,
     * or its last one ended more than 60 days ago; under60Days when its last one ended (or runs)
     * within those 60 days.
     */
    public void getFreeTrialEligibility(EligibilityCallback callback) {
        VttSubscriptionManager.syncAccountCustomFields(new VttSubscriptionManager.CustomFieldsCallback() {
            @Override
            public void onSuccess() {
                boolean eligible = VttSubscriptionManager.isTrialEligible();
                boolean recentTrial = FreeTrialInfo.isActive() && -FreeTrialInfo.getCurrentDaysRemaining() <= 60;
                callback.onSuccess(eligible && !recentTrial ? "YES" : "NO", eligible && recentTrial ? "YES" : "NO");
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    public interface TrialDaysCallback {
        void onSuccess(String result);

        void onFailure(String error);
    }

    public interface EligibilityCallback {
        void onSuccess(String over60Days, String under60Days);

        void onFailure(String error);
    }
}
