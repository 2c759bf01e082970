package com.lanrerex.app.widgets.token;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tokenautocomplete.TokenCompleteTextView;

/**
 * The token editor under the names the recipient field uses, on TokenAutoComplete's
 * TokenCompleteTextView. A tap on a token is reported to the listener as onTokenSelected.
 */
public abstract class SM_TokenCompleteTextView extends TokenCompleteTextView<Object> {

    public interface TokenListener extends TokenCompleteTextView.TokenListener<Object> {

        void onTokenSelected(Object token);
    }

    private TokenListener tokenListener;

    public SM_TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The token for text typed without a picked suggestion, or null for none. */
    protected abstract Object createObject(String text);

    /** The view drawn for a token. */
    protected abstract View getView(Object object);

    @Override
    protected Object defaultObject(String completionText) {
        return createObject(completionText);
    }

    @Override
    protected View getViewForObject(Object object) {
        return getView(object);
    }

    /** Turns the object into a token in place of the text being typed. */
    public void onObjectSelected(Object object) {
        replaceText(convertSelectionToString(object));
    }

    /** Whether a typed separator completes the text with the first suggestion. */
    public void setTokenOption(boolean bestGuess) {
        performBestGuess(bestGuess);
    }

    public void setAllowDuplicates(boolean allow) {
        allowDuplicates(allow);
    }

    /** While editing all tokens show; otherwise they collapse to one line. */
    public void setEditingEnabled(boolean enabled) {
        performCollapse(enabled);
    }

    public void setTokenListener(TokenListener listener) {
        tokenListener = listener;
        super.setTokenListener(listener);
    }

    @Override
    protected TokenImageSpan buildSpanForObject(Object object) {
        if (object == null) {
            return null;
        }
        return new TokenImageSpan(getViewForObject(object), object, (int) maxTextWidth()) {
            @Override
            public void onClick() {
                if (tokenListener != null) {
                    tokenListener.onTokenSelected(getToken());
                }
                super.onClick();
            }
        };
    }
}
