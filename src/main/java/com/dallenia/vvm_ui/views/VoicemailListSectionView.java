/*
 * Shows a list section header: each constructor inflates the section layout into this FrameLayout,
 * and setSectionData writes the text of a SectionItem into the title view.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class VoicemailListSectionView extends FrameLayout {

    public VoicemailListSectionView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public VoicemailListSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public VoicemailListSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds.voicemailListSectionLayout, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * The two parts are joined only when both are non-null: text "A" and text2 "B" give "A", a
     * line break, then "B". A null text2 gives just "A", and a null text drops text2 and sets the
     * title to null.
     */
    public void setSectionData(SectionItem section) {
        // A second line (the caller's contact name) goes under the title when there is one.
        String text2 = section.getText2();
        ((TextView) findViewById(ViewIds.sectionTitle)).setText(text2 == null || section.getText() == null
                ? section.getText() : section.getText() + "\n" + text2);
    }

    /**
     * Mutable holder for one header's text; text2 stays null until setText2 is called, and
     * setSectionData then shows no second line.
     */
    public static class SectionItem {
        private String text;
        private String text2;

        public SectionItem(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText2() {
            return text2;
        }

        public void setText2(String text2) {
            this.text2 = text2;
        }
    }
}
