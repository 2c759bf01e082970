/*
 * Collects view and text helpers for UI code: a one-second slide-down entrance, finding the
 * hosting activity, plural strings, opening a URL in a browser, soft keyboard detection, and
 * coloring or linking parts of a TextView's text. The slide-in and keyboard helpers hook a view's
 * ViewTreeObserver so they act after layout, when sizes are known. The text helpers each build a
 * SpannableString, add spans over computed character ranges, and then replace the view's text with
 * it.
 */
package com.dallenia.common.utils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import com.dallenia.common.app.AppApplication;

import java.util.Locale;

import app.resids.ResourceIds;

public class ViewUtils {

    public static void showViewSlideIn(final View view) {
        view.setVisibility(View.VISIBLE);
        // The height sets the start offset, so a view not yet measured waits for its next layout
        // pass; the listener removes itself so the slide runs once.
        if (view.getHeight() > 0) {
            slideInFromTop(view);
        } else {
            //call this to ensure that the height has been measured
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            slideInFromTop(view);
                        }
                    });
        }
    }

    /**
     * A very simple animation that slides the view down from above its position.
     *
     * @param view The view to be slid in from the top.
     */
    private static void slideInFromTop(View view) {
        ObjectAnimator
                anim = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0);
        anim.setDuration(1000);
        anim.start();
    }

    /**
     * Searches up the context for an activity.
     */
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        // Each step unwraps one ContextWrapper layer; the loop ends at the first Activity, or at a
        // context that is not a wrapper, which gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static String getQuantityString(final Context context, final int resourceId, final int quantity) {
        // A zero quantity or a null context gives an empty string instead of a plural form.
        if (quantity == 0 || context == null) {
            return "";
        } else
           return context.getResources().getQuantityText(resourceId, quantity).toString();
    }

    public static String getAppName() {
        return AppApplication.getAppContext().getString(ResourceIds.appName);
    }

    /**
     * Opens the specified URL in a browser, or displays the specified failure message on unresolved activity.
     *
     * @param activity       The activity opening the browser URL.
     * @param serviceUrl     The URL of a web page.
     * @param failureMessage The message to be displayed on failure to resolve the URL as a browser activity.
     */
    public static void openUrlInBrowser(Activity activity, String serviceUrl, String failureMessage) {
        //create an intent to view the service URL
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(serviceUrl));
        //launch the browser if it is available
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, failureMessage, Toast.LENGTH_SHORT).show();
            VvmLog.error("No package found to VIEW %s", intent.getData());
            FirebaseEvents.logActivityNotResolved(intent.getData());
        }
    }

    public static void setKeyboardListener(final View view, final KeyboardListener listener) {
        // The listener is never removed, so the callback fires on every layout pass of the view
        // tree and may report the same state many times.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        view.getWindowVisibleDisplayFrame(rect);
                        int screenHeight = view.getRootView().getHeight();
                        int keypadHeight = screenHeight - rect.bottom;
                        // The area below the visible frame counts as keyboard when it exceeds 15%
                        // of the root height; a root of 2000 px with visible bottom 1200 px gives
                        // 800 > 300, so shown.
                        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                            if (listener != null) {
                                listener.onKeyboardShown();
                            }
                        } else if (listener != null) {
                            listener.onKeyboardHidden();
                        }
                    }
                });
    }

    @SuppressWarnings("WeakerAccess")
    public interface KeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    public static void highlightDigitMatches(TextView view, String text, String query, int color) {
        SpannableString spanText = new SpannableString(text);

        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(query)) {
            // Only digits are compared, so punctuation and spaces in both query and text are
            // ignored; a query without digits leaves the text uncolored.
            String queryDigits = query.replaceAll("\\D", "");
            if (!TextUtils.isEmpty(queryDigits)) {
                // Extract digits from text with index mapping
                StringBuilder digitsBuilder = new StringBuilder();
                // mapping[k] holds the text index of the k-th digit, so text "(555) 123" gives
                // digits "555123" with mapping 1,2,3,6,7,8.
                int[] mapping = new int[text.length()];
                int digitIndex = 0;

                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (Character.isDigit(c)) {
                        digitsBuilder.append(c);
                        mapping[digitIndex++] = i;
                    }
                }

                String digits = digitsBuilder.toString();

                // Find digit matches
                for (int i = 0; i <= digits.length() - queryDigits.length(); i++) {
                    if (digits.regionMatches(i, queryDigits, 0, queryDigits.length())) {
                        for (int j = 0; j < queryDigits.length(); j++) {
                            // Each digit gets its own one-character span through the mapping, so
                            // with query "51" on "(555) 123" the match at digit 2 colors text
                            // indices 3 and 6 and leaves the space between them plain.
                            int textIndex = mapping[i + j];
                            spanText.setSpan(
                                    new ForegroundColorSpan(color),
                                    textIndex,
                                    textIndex + 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                        }
                    }
                }
            }
        }

        view.setText(spanText);
    }

    public static void highlightTextMatches(TextView view, String text, String query, int color) {
        SpannableString spanText = new SpannableString(text);

        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(query)) {
            // Both strings are lowercased with Locale.ROOT so matching ignores case the same way
            // in every device locale.
            String lowerText = text.toLowerCase(Locale.ROOT);
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            int start = 0;

            while ((start = lowerText.indexOf(lowerQuery, start)) >= 0) {
                int end = start + lowerQuery.length();
                spanText.setSpan(
                        new ForegroundColorSpan(color),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                // Resuming at the match end colors non-overlapping matches only, so "Anna" with
                // query "an" colors just the first two letters.
                start = end;
            }
        }

        view.setText(spanText);
    }


    public static void linkifyText(TextView view, String anchorText, final int color,
                                   final boolean underline,
                                   final View.OnClickListener onClickListener) {
        // Works on the text already in the view, so it must run after setText; every occurrence
        // found becomes a bold clickable span.
        String linkText = view.getText().toString();
        SpannableString ss = SpannableString.valueOf(linkText);

        int s = -1;
        while ((s = linkText.indexOf(anchorText, s + 1)) != -1) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onClickListener.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(underline);
                    ds.setColor(color);
                    ds.setTypeface(Typeface.DEFAULT_BOLD);
                }
            };

            int e = s + anchorText.length();
            ss.setSpan(clickableSpan, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // the next search starts two characters after the start of this match
            s++;
        }

        view.setText(ss);
        // LinkMovementMethod makes the spans receive taps, and the transparent highlight color
        // hides the tint shown while a link is pressed.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }

}
