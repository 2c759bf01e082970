/*
 * Shows one greeting as a card. setGreeting shows the active icon only for active greetings and
 * uses the greeting's own subject when it has one. Otherwise it fills the greetingNameFormat
 * string with the greeting's name argument.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.dallenia.vvm_ui.R;

import greeting.VoicemailInfo;

public class GreetingInfoView extends FrameLayout {

    private CardView card;
    private ImageView icon;
    private TextView subjectText;
    private TextView detailText;
    private VoicemailInfo greeting;

    public GreetingInfoView(Context context) {
        super(context);
        initViews(context);
    }

    public GreetingInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GreetingInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds.greetingInfoView, this);
        card = findViewById(ViewIds.greetingCard);
        subjectText = findViewById(ViewIds.greetingName);
        detailText = findViewById(ViewIds.greetingDetail);
        icon = findViewById(ViewIds.greetingIcon);
    }

    /**
     * The greeting must be non-null, since it is read straight away. An inactive greeting gets its
     * icon cleared, so a reused view does not keep a stale icon.
     */
    public void setGreeting(VoicemailInfo info) {
        greeting = info;
        if (greeting.isActive()) {
            icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_greeting_active, null));
        } else {
            icon.setImageDrawable(null);
        }
        if (greeting.hasCustomSubject()) {
            subjectText.setText(greeting.getSubject());
        } else {
            subjectText.setText(String.format(getResources().getString(StringIds.greetingNameFormat),
                    greeting.getNameArgument()));
        }
    }
}
