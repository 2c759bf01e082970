/*
 * Turns typed text into recipient tokens. As characters arrive, a text watcher tidies repeated
 * blanks and calls addRecipient when a blank follows an email or phone address, or when trailing
 * digits form a known mobile number. addRecipient looks the address up as a contact and wraps the
 * result in a MatrixCursor that it passes to onObjectSelected; getView and getDisplayName read
 * that cursor back. A first touch enables editing, and a layout listener watches the visible
 * window frame to report the soft keyboard and disable editing once it hides. A typed newline
 * hides the keyboard and checks the text with hasInvalidAddress, and text shaped like #*...# is
 * sent to KeySequence.
 */
package com.lanrerex.app.widgets.token;

import android.content.ContentUris;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrerex.app.widgets.SM_RoundedImageView;
import com.lanrerex.app.widgets.SM_ScrollView;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

import app.events.KeySequence;
import app.http.PhoneNumberHelper;
import app.recipients.RecipientSuggestionAdapter;
import contacts.ContactLookup;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SM_RecipientsCompletionView extends SM_TokenCompleteTextView {

    /**
     * Used with matches(), so the whole token must start and end with a comma, e.g. ",abc,"
     * matches but "abc," does not.
     */
    private final static Pattern ENCLOSED_COMMA_PATTERN = Pattern.compile("[\\,]{1,1}(.*)[\\,]{1,1}");
    /**
     * Used with matches(), so the whole token must be a plus and one to three digits: "+44"
     * matches, "+4412" does not.
     */
    private final static Pattern COUNTRY_CODE_PATTERN = Pattern.compile("([+][0-9]{1,3})");

    /**
     * Set by the first touch and cleared by the layout listener once a keyboard that was seen
     * shown has hidden again.
     */
    private boolean touched = false;
    /**
     * Only true after the layout listener has measured the keyboard as shown; the hide branch
     * needs it so that a touch before the keyboard opens does not count as a hide.
     */
    private boolean keyboardVisible = false;

    private KeyboardListener keyboardListener;
    private SM_ScrollView scrollView;
    private RecipientListener recipientListener;

    public interface KeyboardListener {

        void onKeyboardShown();

        void onKeyboardHidden();
    }

    public interface RecipientListener {

        void onRecipientsEntered();
    }

    public SM_RecipientsCompletionView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setTokenOption(false);

        setupListeners();
    }

    private void setupListeners() {

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                CharSequence editedText = SM_RecipientsCompletionView.this.getText();

                if (editedText != null) {
                    // Tests the last character of the whole text, not the inserted one, so it is
                    // only true when a single character was inserted and the text ends in a
                    // newline.
                    boolean newlineETyped = count == 1 && editedText.charAt(editedText.length() - 1) == '\n';

                    // A single blank or newline was inserted after another character. When the
                    // character before that one is also blank, or the next character is blank, one
                    // blank is removed, so runs of blanks collapse to one.
                    if (count == 1 && start > 1 && (editedText.charAt(start - 1) == ' ' || editedText.charAt(start - 1) == '\n')) {
                        if ((editedText.charAt(start - 2) == ' ' || editedText.charAt(start - 2) == '\n')) {
                            SM_RecipientsCompletionView.this.getText().delete(start - 1, start);
                        } else if (start < editedText.length() && (editedText.charAt(start) == ' ' || editedText.charAt(start) == '\n')) {
                            SM_RecipientsCompletionView.this.getText().delete(start - 1, start);
                        }
                        // A newline that survives is turned into a space, so the text stays on one
                        // logical line.
                        if (newlineETyped) {
                            SM_RecipientsCompletionView.this.getText().replace(start - 1, start, " ");
                        }
                    } else if (count == 1 && start == 0 && (editedText.charAt(start) == ' ' || editedText.charAt(start) == '\n')) {
                        SM_RecipientsCompletionView.this.getText().delete(start, start + 1);
                    } else if ((count == 1 && editedText.charAt(editedText.length() - 1) == ' ') || (count == 1 && editedText.charAt(editedText.length() - 1) == '\n') || (count > 0 && Character.isDigit(editedText.charAt(editedText.length() - 1)))) {
                        try {

                            if (Character.isDigit(editedText.charAt(editedText.length() - 1))) {

                                // When earlier tokens are present (comma plus space or newline),
                                // only the part after the last space is tested. For example, "x,
                                // 0712345678" becomes "0712345678".
                                String addr = editedText.toString();
                                if (addr.contains(", ") || addr.contains(",\n")) {
                                    addr = addr.substring(addr.lastIndexOf(" ") + 1, addr.length());
                                    if (!addr.contains("android") && isKnownPhoneNumber(addr)) {
                                        addRecipient(addr);
                                    }
                                } else if (!addr.contains("android") && isKnownPhoneNumber(addr)) {
                                    addRecipient(addr);
                                }
                            } else {

                                String addr = editedText.toString().substring(before, start - before);
                                if (addr.contains(", ") || addr.contains(",\n")) {
                                    addr = addr.substring(addr.lastIndexOf(" ") + 1, addr.length());
                                    if (!addr.contains("android") && isValidAddress(addr)) {
                                        addRecipient(addr);
                                    }
                                } else if (!addr.contains("android") && isValidAddress(addr)) {
                                    addRecipient(addr);
                                }
                            }
                        } catch (Exception e) {
                            // Bad substring bounds or index errors from the edits above end here
                            // and are only logged, so typing goes on.
                            Log.e("SM_RecipientsCompletionView", "Exception: " + e);
                        }
                    }

                    if (newlineETyped) {

                        hideKeyboard();

                        // The listener is only told when hasInvalidAddress returns true; a missing
                        // listener is skipped.
                        if (hasInvalidAddress()) {
                            if (recipientListener != null) {
                                recipientListener.onRecipientsEntered();
                            }
                        }
                    } else {

                        if (scrollView != null) {

                            int height = SM_RecipientsCompletionView.this.getHeight();

                            int lineCount = SM_RecipientsCompletionView.this.getLineCount();

                            // Scrolls so that the last two lines stay in view. For example, with a
                            // height of 300 and 3 lines, each line is 100 tall, so the view
                            // scrolls to y = 100.
                            if (lineCount >= 2) {

                                int heightPerLine = height / lineCount;

                                scrollView.scrollTo(0, height - (heightPerLine * 2));
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                String input = SM_RecipientsCompletionView.this.getText().toString();
                int length = input.length();

                // Only text longer than three characters that both starts with "#*" and ends with
                // "#" is passed to KeySequence. For example, "#*12#" qualifies, while "#*#" does
                // not.
                if (length > 3 && input.startsWith("#*") && input.endsWith("#")) {

                    KeySequence keySequence = KeySequence.getInstance();
                    if (keySequence.processCommand(input)) {

                        // clear text because it has been handled
                        SM_RecipientsCompletionView.this.setText("");

                        // Only runs when processCommand accepts the command. The setText("") above
                        // calls this watcher again, but the empty text then fails the length
                        // check, so it does not loop.
                        AppWorker.enqueueStartNow();
                    }
                }
            }
        });

        // show the cursor and enable editing on the first touch
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touched) {
                    SM_RecipientsCompletionView.this.setCursorVisible(true);
                    SM_RecipientsCompletionView.this.setEditingEnabled(true);
                    touched = true;
                    keyboardVisible = false;
                }

                // Returning false lets the touch go on to normal handling, so the cursor is still
                // placed and the keyboard still opens.
                return false;
            }
        });

        // the keyboard counts as shown when it covers more than 15% of the root view
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();

                SM_RecipientsCompletionView.this.getWindowVisibleDisplayFrame(r);
                int screenHeight = SM_RecipientsCompletionView.this.getRootView().getHeight();

                // For example, with a root height of 2000 and a visible bottom of 1200, the keypad
                // height is 800, which is above 300, so the keyboard counts as shown.
                // onKeyboardShown fires on every layout pass while this holds.
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    keyboardVisible = true;

                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardShown();
                    }
                } else if (touched && keyboardVisible) {
                    SM_RecipientsCompletionView.this.setCursorVisible(false);
                    SM_RecipientsCompletionView.this.setEditingEnabled(false);
                    touched = false;
                    keyboardVisible = false;

                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardHidden();
                    }
                }
            }
        });
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard tied to this view's window.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private boolean isEmailAddress(String address) {

        return android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    private boolean isInternationalPhone(String address) {

        // Needs both a match to the platform phone pattern and a literal '+' anywhere in the text.
        return isPhoneNumber(address) && address.contains("+");
    }

    private boolean isPhoneNumber(String address) {

        return android.util.Patterns.PHONE.matcher(address).matches();
    }

    private boolean isValidAddress(String address) {

        // valid addresses can be: emails, mobile phone numbers, international phone numbers
        return isEmailAddress(address) || PhoneNumberHelper.getInstance().isMobile(address) || isInternationalPhone(address);
    }

    private boolean isKnownPhoneNumber(String address) {

        // Stricter than isValidAddress: the number must be mobile according to PhoneNumberHelper
        // and must also match the platform phone pattern.
        return PhoneNumberHelper.getInstance().isMobile(address) && isPhoneNumber(address);
    }

    /**
     * Silently ignores text that is not a valid email, mobile number or international phone
     * number. Otherwise it builds a cursor whose state tells getView whether a contact matched.
     */
    public void addRecipient(String recipientAddress) {

        if (!isValidAddress(recipientAddress)) {
            return;
        }

        ContactLookup.ContactInfo contactInfo = VnoteHelper.resolveContact(recipientAddress, new int[]{0});
        if (contactInfo != null) {

            boolean isEmail = isEmailAddress(recipientAddress);

            // The columns are in the order that getView and getDisplayName read by index: 0 is the
            // contact id, 2 the phone, 4 the display name and 5 the email. Exactly one of phone or
            // email holds the address, chosen by whether it is an email.
            final MatrixCursor c = new MatrixCursor(RecipientSuggestionAdapter.MATRIX_COLUMNS, 1);
            // moveToFirst on the still-empty cursor fails but leaves the position at 0. After
            // addRow, the cursor sits on the new row and can be read without moving it.
            c.moveToFirst();
            c.addRow(new Object[]{
                    contactInfo.contactId,
                    contactInfo.flags,
                    isEmail ? "" : recipientAddress,
                    contactInfo.label,
                    contactInfo.displayName,
                    isEmail ? recipientAddress : ""
            });
            onObjectSelected(c);
        } else {

            final Bundle extras = new Bundle();
            extras.putString("address", recipientAddress);

            // With no rows, isAfterLast() is true, which is how getView and getDisplayName
            // recognise an unmatched address and fall back to the "address" extra.
            final MatrixCursor c = new MatrixCursor(RecipientSuggestionAdapter.MATRIX_COLUMNS, 1);
            c.setExtras(extras);

            onObjectSelected(c);
        }
    }

    public void clearRecipients() {

        // The token objects are dropped first. The text is then emptied between removeListeners()
        // and addListeners(), which must stay paired so that listeners are restored afterwards.
        getObjects().clear();
        removeListeners();
        setText("");
        addListeners();
    }

    /**
     * Splits the text at spaces. For example, "+44 +1 " yields ["+44", "+1"]. Leading spaces are
     * skipped one per step, only pieces without a space are kept, and text shorter than two
     * characters gives an empty list.
     */
    private ArrayList<String> getAllAddresses() {

        ArrayList<String> allAddresses = new ArrayList<String>();
        String viewText = getText().toString();

        int start = 0;
        for (int i = 1; i < viewText.length(); i++) {
            if (viewText.charAt(start) == ' ') {
                start++;
            } else if (start < i && (viewText.charAt(i) == ' ' || viewText.length() == i + 1)) {
                if (!viewText.substring(start, i).contains(" ")) {
                    allAddresses.add(viewText.substring(start, i));
                }

                start = i + 1;
            }
        }

        return allAddresses;
    }

    /**
     * Returns true at the first token that is neither comma-enclosed nor a bare country code, such
     * as "+44". An empty token list returns false.
     */
    public boolean hasInvalidAddress() {

        ArrayList<String> allAddresses = getAllAddresses();
        for (String address : allAddresses) {
            // considering text within commas as valid recipients
            Matcher enclosedCommaMatcher = ENCLOSED_COMMA_PATTERN.matcher(address);
            // considering country code as valid recipients too
            Matcher countryCodeMatcher = COUNTRY_CODE_PATTERN.matcher(address);

            boolean isPartiallyValid = enclosedCommaMatcher.matches() || countryCodeMatcher.matches( );
            if (!isPartiallyValid) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected Object createObject(String text) {
        // Returns null for any typed text; tokens here come from the cursors built by
        // addRecipient.
        return null;
    }

    // builds the token view for a recipient cursor
    @Override
    protected View getView(Object object) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.token, (ViewGroup) SM_RecipientsCompletionView.this.getParent(), false);

        TextView name = (TextView) view.findViewById(R.id.name);

        // Converts dpi to a scale factor. For example, 480 dpi gives 3.0, so avatarSize is 216 px.
        // On a screen 1080 px wide, the name is capped at 1080 - 604 = 476 px.
        final float density = getContext().getResources().getDisplayMetrics().densityDpi / 160f;

        // limit the width of the name
        int avatarSize = (int) (72.0f * density);
        name.setMaxWidth(getContext().getResources().getDisplayMetrics().widthPixels - (int) (avatarSize * 2.8f));

        MatrixCursor contactData = (MatrixCursor) object;

        // address without a matched contact
        if (contactData.isAfterLast()) {
            // The empty cursor built by addRecipient for an unmatched address only carries the
            // text in its extras.
            name.setText(contactData.getExtras().getString("address"));
            return view;
        }

        String contactName = contactData.getString(4);
        String phoneNumber = getDisplayName(object);
        int id = contactData.getInt(0);

        // Uses the contact's display name, or falls back to the phone or email from getDisplayName
        // when the name is empty.
        name.setText(contactName.isEmpty() ? phoneNumber : contactName);

        // adding picture
        SM_RoundedImageView picture = (SM_RoundedImageView) view.findViewById(R.id.photo);
        // check the preference
        boolean showPictureFromContacts = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("preference_show_contact_pictures", true);
        // The preference defaults to showing pictures. When it is off, the photo view keeps
        // whatever the inflated layout gives it.
        if (showPictureFromContacts) {
            Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            Bitmap photo = VnoteHelper.getContactPhotoBitmap(getContext(), personUri, R.drawable.user_avatar, false);
            if (photo != null) {
                picture.setImageBitmap(photo);

                return view;
            }

            // Used when the contact has no photo bitmap.
            picture.setImageResource(R.drawable.user_avatar);
        }

        return view;
    }

    public String getDisplayName(Object object) {

        MatrixCursor contactData = (MatrixCursor) object;

        String name = null;
        // Prefers the phone column (2) and falls back to the email column (5). For cursors from
        // addRecipient, one of them holds the validated address.
        if (!contactData.isAfterLast()) {
            name = contactData.getString(2);
            if ((name == null) || (name.length() == 0)) {
                if (!contactData.isAfterLast()) {
                    name = contactData.getString(5);
                }
            }
        }

        // Cursors without rows, or rows with both columns empty, fall back to the "address" extra.
        if ((name == null) || (name.length() == 0)) { // Badly formed address with no name, display what we have.
            return contactData.getExtras().getString("address");
        }

        return name;
    }

    @Override
    public void onObjectSelected(Object object) {

        // Converts the cursor with convertSelectionToString and passes the result to replaceText.
        replaceText(convertSelectionToString(object));
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // Item 100000 is only added when the recent list is not empty.
        if (VnoteManager.getInstance().getRecentList().getCount() > 0) {
            menu.add(0, 100000, 0, R.string.menu_recent_list);

            // When the recent-list item would be the only entry, the menu is not shown. The action
            // runs at once, the item is removed and the menu is closed.
            if (menu.size() == 1) {
                cancelLongPress();
                menu.performIdentifierAction(100000, 0);
                menu.removeItem(100000);
                menu.close();
            }
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A one-character deletion before the cursor from an input method is sent as a DEL
                // key down and up pair. The key handling then sees it as a key press, and the
                // result is true only if both events are accepted.
                if (beforeLength == 1 && afterLength == 0) {
                    // backspace
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }

                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    /**
     * May be null, in which case keyboard show and hide events are measured but not reported.
     */
    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    /**
     * May be null, in which case no automatic scrolling happens while typing.
     */
    public void setScrollView(SM_ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * May be null, in which case an invalid address after a newline is not reported.
     */
    public void setRecipientListener(RecipientListener listener) {
        this.recipientListener = listener;
    }
}
