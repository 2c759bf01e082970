/*
 * Shows a screen for subscribing to or unsubscribing from the plan, in one of three panels:
 * subscribe, unsubscribe or error. onCreate builds the view and calls initUI, which picks the
 * panel from VttSubscriptionManager's pending and free-trial state. The subscribe panel is filled
 * only after an asynchronous product-info fetch returns a price. Button taps go through onClick to
 * requestSubscribe or requestUnsubscribe. Every asynchronous call is wrapped in
 * beginLoading/endLoading, and its callbacks switch back to the UI thread before touching views. A
 * successful request finishes the activity; a failed one switches to the error panel.
 */
package com.dallenia.vvm_ui.activities;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.notify.VttSubscriptionManager;
import app.log2.VvmLog;
import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.BrandColors;

import com.dallenia.common.killbill.V2TProductInfo;
import com.dallenia.common.killbill.VVMSubscription;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.utils.ResetManager;

import java.time.Duration;

public class SettingsManageSubscriptionActivity extends BaseAppCompatActivity
    implements View.OnClickListener {

  /**
   * Tells initErrorUI and getErrorMessage which request failed; initErrorUI logs it, while the
   * message text is chosen by error code alone.
   */
  private enum RequestType {
    GET_PRODUCT_INFO,
    SUBSCRIBE,
    UNSUBSCRIBE
  }

  /**
   * Returns a Spanned rather than a String so that 4002 and 4003 can carry HTML markup. 4001 uses
   * a fixed string, and every other code, listed or not, has its number put into the generic
   * format. For example, 500 yields the generic text with 500 substituted.
   */
  private Spanned getErrorMessage(final int errorCode, final RequestType requestType) {
    // Code 100 is not a server code: initSubscribeUI's failure path sets it, so it gets the
    // product-info message.
    if (errorCode == 100) {
      return new SpannableString(
          String.format(getString(StringIds.productInfoErrorFormat), errorCode));
    }

    switch (errorCode) {
      case 500:
        return new SpannableString(String.format(getString(StringIds.genericErrorFormat), errorCode));

      case 4010:
        return new SpannableString(String.format(getString(StringIds.genericErrorFormat), errorCode));

      case 4012:
        return new SpannableString(String.format(getString(StringIds.genericErrorFormat), errorCode));

      case 4001:
        return new SpannableString(getString(StringIds.error4001Message));

      case 4002:
        // Flags 0 is the legacy HTML mode; any anchors in the resource become link spans, which
        // initErrorUI makes tappable.
        return Html.fromHtml(getString(StringIds.error4002Html), /* flags= */ 0);

      case 4003:
        return Html.fromHtml(getString(StringIds.error4003Html), /* flags= */ 0);

      case 5000:
        return new SpannableString(String.format(getString(StringIds.genericErrorFormat), errorCode));

      case 4000:
        return new SpannableString(String.format(getString(StringIds.genericErrorFormat), errorCode));

      default:
        return new SpannableString(
            String.format(getString(StringIds.genericErrorFormat), errorCode));
    }
  }

  /**
   * Hides both action panels before showing the error panel, so only one panel is ever visible
   * after a failure.
   */
  private void initErrorUI(int errorCode, RequestType requestType) {
    VvmLog.debug("initErrorUI: errorCode %d requestType %s", errorCode, requestType);
    findViewById(ViewIds.subscribeLayout).setVisibility(View.GONE);
    findViewById(ViewIds.unsubscribeLayout).setVisibility(View.GONE);
    findViewById(ViewIds.errorLayout).setVisibility(View.VISIBLE);

    Spanned errorMessage = getErrorMessage(errorCode, requestType);
    TextView errorMsgTxt = findViewById(ViewIds.errorMessageText);
    errorMsgTxt.setText(errorMessage);
    // Without LinkMovementMethod, the link spans from the HTML messages would render but not
    // respond to taps.
    errorMsgTxt.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * No panel is shown until the fetch answers. The spinner from beginLoading is the only feedback
   * until then, and both callbacks call endLoading.
   */
  private void initSubscribeUI() {
    beginLoading();

    VttSubscriptionManager.fetchV2TProductInfo(Duration.ofMinutes(1),
        new VttSubscriptionManager.ProductInfoCallback() {
          @Override
          public void onProductInfo(V2TProductInfo productInfo) {
            // The callback is not guaranteed to run on the main thread, and views may only be
            // changed there, so all UI work is posted with runOnUiThread.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                endLoading();

                VvmLog.debug("Initializing subscribe UI");

                findViewById(ViewIds.subscribeLayout).setVisibility(View.VISIBLE);
                findViewById(ViewIds.unsubscribeLayout).setVisibility(View.GONE);
                findViewById(ViewIds.errorLayout).setVisibility(View.GONE);

                // The same price value is formatted into both the description and the price line,
                // so the two always show the same amount.
                setTextViewText(ViewIds.subscribeDescriptionText,
                    getString(StringIds.subscribeDescription, getString(StringIds.productName),
                        productInfo.getV2tPriceUSD()));

                setTextViewText(ViewIds.subscribeDetailText,
                    getString(StringIds.subscribeDetail, getString(StringIds.subscribeDetailValue)));

                setTextViewText(ViewIds.subscribePriceText, getString(StringIds.subscribePrice,
                    productInfo.getV2tPriceUSD()));

                Button subscribeButton = findViewById(ViewIds.subscribeButton);
                // The click listener is attached only once a price is on screen, so a subscribe
                // request cannot start from an unpriced panel.
                subscribeButton.setOnClickListener(SettingsManageSubscriptionActivity.this);
              }
            });
          }

          @Override
          public void onFailure(String faultString) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                VvmLog.error("initSubscribeUIAsync failed: %s", faultString);

                endLoading();

                // Matches the first branch of getErrorMessage, which gives the product-info error
                // text.
                int errorCode = 100;
                initErrorUI(errorCode, RequestType.GET_PRODUCT_INFO);
              }
            });
          }
        });
  }

  /**
   * A pending subscription shows the unsubscribe panel; in every other case the subscribe panel is
   * shown. For example, inVTT false and inFreeTrial false falls to the last branch, which behaves
   * the same as the free-trial branch.
   */
  private void initUI() {
    boolean inVTT = VttSubscriptionManager.isSubscriptionPending();
    boolean inFreeTrial = VttSubscriptionManager.isFreeTrialActive();

    VvmLog.debug("Initializing UI, inVTT %s inFreeTrial %s", inVTT, inFreeTrial);

    ProgressBar pb = findViewById(ViewIds.progressBar);
    // Tints the indeterminate spinner with the brand background colour before any loading starts.
    pb.setIndeterminateTintList(
        ColorStateList.valueOf(BrandColors.getBackgroundColor(this)));


    if (!inVTT && inFreeTrial) {
      initSubscribeUI();
    }
    else if (inVTT) {
      initUnsubscribeUI();
    }
    else {
      initSubscribeUI();
    }
  }

  /**
   * Unlike the subscribe path, this panel is filled synchronously with no network call, so no
   * loading state is entered.
   */
  private void initUnsubscribeUI() {
    VvmLog.debug("Initializing unsubscribe UI");

    PreferenceStore.getVvmSubscription();

    findViewById(ViewIds.subscribeLayout).setVisibility(View.GONE);
    findViewById(ViewIds.unsubscribeLayout).setVisibility(View.VISIBLE);
    findViewById(ViewIds.errorLayout).setVisibility(View.GONE);

    setTextViewText(ViewIds.unsubscribeDescriptionText,
        getString(StringIds.unsubscribeDescription, getString(StringIds.productName)));

    Button unsubscribeButton = findViewById(ViewIds.unsubscribeButton);
    unsubscribeButton.setOnClickListener(this);
  }

  /**
   * Requests the plan code "V2T". The callbacks post back to the UI thread, mirroring the
   * product-info fetch.
   */
  private void requestSubscribe() {
    VvmLog.debug("Making subscribe request");

    beginLoading();

    VttSubscriptionManager.subscribeToPlan("V2T", new VttSubscriptionManager.SubscribePlanCallback() {

      @Override
      public void onError(final String faultString, final int errorCode) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            VvmLog.error("Failed to subscribed. " + faultString);

            // This error code resets the app instead of showing the error screen.
            if (errorCode == 9600) {
              ResetManager.doResetAsync(true, true, false);
              return;
            }

            // endLoading comes after the reset check, so on reset the spinner stays up and the
            // buttons stay disabled.
            endLoading();

            initErrorUI(errorCode, RequestType.SUBSCRIBE);

            Toast.makeText(SettingsManageSubscriptionActivity.this,
                StringIds.subscribeFailed, Toast.LENGTH_SHORT).show();
          }
        });
      }

      @Override
      public void onSuccess(String newPlanCode) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            VvmLog.debug("Successfully made subscribe request to " + newPlanCode);

            endLoading();

            Toast.makeText(SettingsManageSubscriptionActivity.this,
                StringIds.subscribeRequested, Toast.LENGTH_SHORT).show();

            // Finishing returns to SettingsPreferencesActivity, which started this screen with
            // request code 111 and refreshes its subscription row on return.
            finish();
          }
        });
      }
    });
  }

  private void requestUnsubscribe() {
    // Captured before the request so the success log can show the subscription it started from
    // next to the value re-read afterwards.
    VVMSubscription vvmSubscription = PreferenceStore.getVvmSubscription();
    VvmLog.debug("Making request to unsubscribe from %s", vvmSubscription);

    beginLoading();

    VttSubscriptionManager.unsubscribeFromPlan(vvmSubscription,
        new VttSubscriptionManager.UnsubscribePlanCallback() {
          @Override
          public void onError(final String faultString, final int errorCode) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                VvmLog.error("Failed to unsubscribe. " + faultString);

                // This error code resets the app instead of showing the error screen.
                if (errorCode == 9600) {
                  ResetManager.doResetAsync(true, true, false);
                  return;
                }

                endLoading();

                initErrorUI(errorCode, RequestType.UNSUBSCRIBE);

                Toast.makeText(SettingsManageSubscriptionActivity.this,
                    StringIds.unsubscribeFailed, Toast.LENGTH_SHORT).show();
              }
            });
          }

          @Override
          public void onSuccess() {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // The second read of getVvmSubscription shows the stored state after the
                // unsubscribe completed, for comparison with the captured value.
                VvmLog.debug("Successfully unsubscribed from " + vvmSubscription
                    + "\n current subscription " + PreferenceStore.getVvmSubscription());

                endLoading();

                Toast.makeText(SettingsManageSubscriptionActivity.this,
                    StringIds.unsubscribed, Toast.LENGTH_SHORT).show();

                finish();
              }
            });
          }
        });
  }

  private void setTextViewText(final int viewId, final String text) {
    TextView textView = findViewById(viewId);
    textView.setText(text);
  }

  /**
   * Disables and dims both buttons whichever panel is visible, so a second tap cannot start a
   * duplicate request while one is in flight.
   */
  private void beginLoading() {
    findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
    findViewById(ViewIds.unsubscribeButton).setEnabled(false);
    findViewById(ViewIds.subscribeButton).setEnabled(false);
    findViewById(ViewIds.unsubscribeButton).setAlpha(0.4f);
    findViewById(ViewIds.subscribeButton).setAlpha(0.4f);
  }

  /**
   * Exactly reverses beginLoading: the spinner is hidden and both buttons return to enabled at
   * full opacity.
   */
  private void endLoading() {
    findViewById(ViewIds.progressBar).setVisibility(View.GONE);
    findViewById(ViewIds.unsubscribeButton).setEnabled(true);
    findViewById(ViewIds.subscribeButton).setEnabled(true);
    findViewById(ViewIds.unsubscribeButton).setAlpha(1f);
    findViewById(ViewIds.subscribeButton).setAlpha(1f);
  }

  @Override
  public void onClick(View view) {
    // Dispatches by view id because the activity itself is the listener for both buttons.
    if (view.getId() == ViewIds.subscribeButton) {
      requestSubscribe();
    }
    else if (view.getId() == ViewIds.unsubscribeButton) {
      requestUnsubscribe();
    }
  }

  /**
   * The layout must be set before setupToolbar and any findViewById, and initUI runs last because
   * it reads those views.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds2.activitySettingsManageSubscription);
    setupToolbar();

    Toolbar toolbar = findViewById(ViewIds.toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    initUI();
  }
}
