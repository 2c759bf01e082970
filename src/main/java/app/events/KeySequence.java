/*
 * Collects keypad input that opens with '#' into a 16-byte buffer and, when a closing '#' arrives,
 * matches the captured text against fixed service codes that trigger diagnostic dumps, a device id
 * dialog, log level changes, an unlock step and registered command handlers. Keys arrive through
 * onKeyPressed, while processCommand maps a whole string to keypad digits and replays it as key
 * presses. The buffer and its read and write positions are static and shared. unlocked must first
 * be set by the '*2685' code before the gated '*26' commands and handlers run, and a handler set
 * with setHandler receives the input that follows its prefix.
 */
package app.events;

import android.text.TextUtils;

import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.ZipDumpUtil;

import java.io.File;

import app.config4.ConfigManager;
import app.log2.VvmLog;
import app.logging.DebugLog;
import app.media.SoundUtils;

public class KeySequence {

    private static KeySequence instance = null;

    /**
     * Capture is abandoned when writePos reaches this value; its initial -1 never matches because
     * pushKey only runs with writePos at 0 or above, and processCommand and reset set it to the
     * buffer length.
     */
    private static int markPos = -1;
    /**
     * Matching cursor into buffer; handleKeySequence rewinds it to 0 on each closing '#', and each
     * successful match advances it.
     */
    private static int readPos = -1;
    /**
     * -1 means no sequence is being captured; otherwise it is the number of keys stored, which is
     * also the end of the text the matchers see.
     */
    private static int writePos = -1;
    private static byte buffer[] = new byte[16];

    /**
     * Group d holds the letters printed on keypad key '2'+d, so the eighth group maps to '9'.
     */
    private static final String letterGroups[] = {
        "ABCabc", "DEFdef", "GHIghi", "JKLjkl",
        "MNOmno", "PQRSpqrs", "TUVtuv", "WXYZwxyz"
    };

    /**
     * Entry i is the prefix, read after '*26' once unlocked, that routes input to handlers[i].
     */
    private static final String digitStrings[] = {
         "27",  "36",  "66",
         "72",  "86",  "87",
         "97",  "77",  "88",
    };

    static final int handlerCount = digitStrings.length + 1;
    private static CommandHandler handlers[] = new CommandHandler[handlerCount];

    /**
     * Set by a matching unlock code and cleared only by reset; gates '*26786' and the handler
     * prefixes.
     */
    boolean unlocked;
    int state;
    long timestamp;

    private KeySequence() {
    }

    private void notifyKeyDone() {
        SoundUtils.playTone(2, 0L);
    }

    private boolean handleKeySequence() {
        readPos = 0;

        // The buffer holds the keys after the opening '#', so '#*3867#' arrives here as '*3867'.
        // Each prefix only has to start the input, so extra trailing keys still match.
        if (matchPrefix("*3867")) {
            ZipDumpUtil.ZipDumpListener listener = new ZipDumpUtil.ZipDumpListener() {
                @Override
                public void onZipDumpFinished (boolean success, String zipName) {
                    if (success && !TextUtils.isEmpty(zipName)) {
                        File zipFile = new File(zipName);
                        if (zipFile.exists()) {
                            SoundUtils.playTone(2, 0L);
                        } else {
                            SoundUtils.playTone(2, 0L);
                        }
                    } else {
                        SoundUtils.playTone(2, 0L);
                    }
                }
            };
            ZipDumpUtil.createZipDump(listener, false, false);
            return true;
        }

        if (matchPrefix("*33842343")) {
            VnoteHelper.showDeviceIdDialog(VnoteManager.getInstance().getCurrentActivity());
            return true;
        }

        // This code begins with '*83867', so it must be tried before the shorter one below or that
        // one would claim it.
        if (matchPrefix("*8386766267")) {
            ZipDumpUtil.createAndUploadZipDump(true, false, true);
            return true;
        }

        if (matchPrefix("*83867")) {
            ZipDumpUtil.createAndUploadZipDump(true, false, false);
            return true;
        }

        if (matchPrefix("*85647")) {
            ZipDumpUtil.createAndUploadZipDump(true, true, false);
            return true;
        }

        // Everything below lives under the '*26' prefix; any other input is not a command.
        if (!matchPrefix("*26"))
            return false;

        // '*263' followed by exactly one final digit sets the log level, e.g. '*2635' asks for
        // level 5.
        if (matchChar('3', false)) {
            if (parseLogLevel())
                return true;
            // Not a valid level: step back over the '3' so the remaining prefixes are tried from
            // just after '*26'.
            --readPos;
        }

        if (matchPrefix("85")) {
            return tryUnlock();
        }

        // The unlock code may be entered while locked; everything after this point requires it.
        if (!unlocked)
            return false;

        if (matchPrefix("786")) {
            // '*26786'
            CM_App.getInstance().writeRtnFile();
            return true;
        }

        // The first registered handler whose prefix matches decides the result; entries without a
        // handler are skipped, and a false return from the handler ends the search.
        for (int i = 0; i < digitStrings.length; ++i) {
            if ((handlers[i] == null) || !matchPrefix(digitStrings[i]))
                continue;
            // The handler receives only the keys after its prefix, e.g. '*26278' with prefix '27'
            // passes '8'.
            String command = new String(buffer).substring(readPos, writePos);
            return handlers[i].matches(command);
        }

        return false;
    }

    /**
     * Consumes c if it is the next unread key; with atLast it must also be the final key stored,
     * so with readPos 3 '3' matches in '*263' but not in '*2635'.
     */
    private boolean matchChar(char c, boolean atLast) {
        int curPos = readPos;
        int endPos = writePos;
        if (curPos < endPos) {
            if (atLast && (curPos < endPos - 1)) {
                return false;
            }

            if (c == buffer[curPos]) {
                readPos = curPos + 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the input has the command form #*...#.
     *
     * @param in    Input string
     * @return      Whether in has the command form.
     */
    private boolean isCommand(String in) {
        if (in == null)
            return false;
        if (in.length() < 3)
            return false;
        // Example: '#*84#' passes; '#84#' and '#*84' do not.
        if (in.charAt(0) != '#' ||
            in.charAt(1) != '*' ||
            in.charAt(in.length() - 1) != '#')
            return false;
        return true;
    }

    private boolean matchPrefix(String prefix) {
        // Only the keys written so far are compared, starting at readPos, and readPos moves past
        // the prefix only on a match.
        if (new String(this.buffer, 0, writePos).startsWith(prefix, readPos)) {
            readPos += prefix.length();
            return true;
        }
        return false;
    }

    /**
    * Parses a one-digit log level at the end of the input and applies it.
    *
    * @return True if the level was set; False if not.
    */
    private boolean parseLogLevel() {
        // readNumber returns -1 when the digit is missing, not last or not a digit, and that value
        // is still handed to DebugLog.setLogLevel, whose answer decides the result.
        long level = readNumber(1, true);

        boolean parsed = DebugLog.setLogLevel((int)level);

        if (parsed) {
            DebugLog.logInfo(1, "CM+KS set log level %d", level);
        }

        return parsed;
    }

    private boolean tryUnlock() {
       // When the configured code is null or empty, six zeros are expected after '*2685' instead.
       String code = ConfigManager.getInstance().getStringOr(16, 0, "");

        boolean matched = false;
        if (code == null || code.length() == 0) {
            matched = matchPrefix("000000");
        } else {
            // Compare against the configured unlock code.
            byte chars[];
            chars = new byte[code.length()];
            for (int i = 0; i < code.length(); ++i) {
                byte n;
                // Letters in the configured code become their keypad digits, so a code stored as
                // letters is entered on the number keys; other characters are kept as they are.
                n = mapKeyToDigit(code.charAt(i));
                if ((n >= '0') && (n <= '9'))
                    chars[i] = n;
                else
                    chars[i] = n;
            }
            matched = matchPrefix(new String(chars));
        }

        if (matched) {
            unlocked = true;
            DebugLog.logInfo(1, "CM+KS unlocked");
        }

        return matched;
    }

    private static boolean isValidHandlerIndex(int n) {
        return ((n >= 0) && (n < handlerCount));
    }

    /**
     * Example: 'k' upper-cases to 'K', found in group 3 'JKLjkl', giving '5'; '7' is in no group
     * and comes back unchanged.
     */
    private byte mapKeyToDigit(char c) {
        byte n = (byte) Character.toUpperCase(c);
        int d;

        for (d = 0; d < letterGroups.length; ++d)
            if (letterGroups[d].indexOf(n) != -1)
                return (byte) ('2' + d);

        return (byte) c;
    }

    /**
     * Retrieves a reference to the KeySequence singleton.
     **/
    public static KeySequence getInstance() {
        if (instance == null) {
            DebugLog.logInfo(45, "Creating CM_KeySequence");
            instance = new KeySequence();
        }
        return instance;
    }

    /**
     * Handle the command to set VVM number by using string command
     */
    private void handleSetVoicemail(String str) {
        // Works on the raw string, so the key replay in processCommand does not affect it. The
        // number lies between '=' and the final character, e.g. '#*setvmnumber=5551234#' gives
        // '5551234', which must normalise to E.164 before VnoteManager is updated; any exception
        // is logged and swallowed.
        String cmdSetVM = "#*setvmnumber=";
        if (str.startsWith(cmdSetVM)) {
            try {
                String vmNumber = str.substring(cmdSetVM.length(), str.length() - 1);
                if (TextUtils.isEmpty(vmNumber)) {
                    VvmLog.debug("handleStringCommand: %s unable to parse voicemail number from '%s'",
                            cmdSetVM, str);
                    return;
                }
                String e164 = PhoneNumberNormalizer.getInstance().formatNumberToE164(vmNumber);
                if (TextUtils.isEmpty(e164)) {
                    VvmLog.debug("handleStringCommand: %s unable to format e164 voicemail number from '%s'",
                            cmdSetVM, vmNumber);
                    return;
                }
                VvmLog.debug("handleStringCommand: %s setting voicemail number from '%s' to '%s'",
                             cmdSetVM, VnoteManager.getVoicemailNumber2(), e164);
                boolean result = VnoteManager.setVoicemailNumber(e164);
                VvmLog.debug("handleStringCommand: %s succeeded %b. Current voicemail number '%s'",
                        cmdSetVM, result, VnoteManager.getVoicemailNumber2());
            } catch (Exception e) {
                VvmLog.error("handleStringCommand: %s Error setting VM nmuber from '%s' %s",
                    cmdSetVM, str, e);
            }
        }
    }

    /**
     * Feed keys from the keyboard into the sequence matcher.
     *
     * @param key    Value of the key pressed.
     */
    public void onKeyPressed(int key) {
        // Keys are ignored until a '#' starts capture at position 0; that '#' itself is not
        // stored.
        if (writePos >= 0)
            pushKey(key);
        else if (key == '#')
            writePos = 0;
    }

    // Reads digitCount digits from the read position; with atEnd they
    // must reach exactly the end of the input.
    long readNumber(int digitCount, boolean atEnd) {
        DebugLog.assertCondition(digitCount > 0 && digitCount <= 10);

        int curPos = readPos;
        int endPos = curPos + digitCount;

        // Fails with -1 if fewer than digitCount keys remain or, with atEnd, if keys would remain
        // after them; readPos only moves on success. Example: in '*2635' with readPos 4, one digit
        // at the end gives 5.
        if ((endPos > writePos) || ((atEnd) && (endPos < writePos)))
            return -1;

        long value = 0;

        for (int pos = curPos; pos < endPos; ++pos) {
            long digit = buffer[readPos] - '0';
            if (digit > 9)
                return -1;
            value = value * 10 + digit;
        }

        readPos = endPos;
        return value;
    }

    protected void pushKey(int key) {
        switch (key) {
        case 131: // clear: drop the last key
            // At position 0 a clear ends capture entirely rather than leaving an empty sequence.
            writePos = (writePos > 0) ? writePos - 1 : -1;
            return;

        case 129: // back: discard the input
            writePos = -1;
            return;
        }

        // A full buffer or the mark aborts the input, and this check runs before the '#' case, so
        // a '#' after 16 stored keys discards them instead of matching.
        if (writePos == markPos || writePos == buffer.length) {
            writePos = -1;
            return;
        }

        switch (key) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
        case '*':
            break;

        // An unrecognised '#' does not end capture: it falls through and is stored like any other
        // key.
        case '#':
            if (handleKeySequence()) {
                writePos = -1;
                notifyKeyDone();
                return;
            }
            break;

        default:
            return;
        }

        buffer[writePos++] = (byte) key;
    }

    /**
    * API to send commands as key presses
    *
    * @param in Command to send, for example #*84#
    *
    * @return True if in is a command; False if not.
    */
    public boolean processCommand(String in) {
        if (!isCommand(in))
            return false;

        // A fresh buffer per command and a mark at its length keep earlier keypad input out of the
        // match.
        buffer = new byte[16];
        markPos = buffer.length;

        int len = in.length();
        // Key 129 discards any partly captured input before the string is replayed.
        onKeyPressed(129);
        for (int i = 0; i < len; i++) {
            byte b = mapKeyToDigit(in.charAt(i));
            // Letters are already mapped to keypad digits; anything still outside digits, '*' and
            // '#' is dropped, so '=' vanishes from the replay of '#*setvmnumber=...#'.
            if (b != '#' && b != '*') {
                if ((b < '0') || (b > '9'))
                    continue;
                onKeyPressed(b);
            }
            else
                onKeyPressed(b);
        }

        // The result is true for any well-formed command string, whether or not a sequence
        // matched.
        handleSetVoicemail(in);

        return true;
    }

    /**
    * Resets the input mark and the unlock state.
    */
    public void reset() {
        // Setting the mark to the buffer length ties it to the full-buffer limit checked in
        // pushKey.
        markPos = buffer.length;
        unlocked = false;
        state = 0;
        timestamp = 0;
    }

    public void setHandler(CommandHandler handler, int n) {
        if (!isValidHandlerIndex(n))
            return;
        handlers[n] = handler;
    }
}
