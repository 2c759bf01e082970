package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.events.NumberConverter;

@RunWith(RobolectricTestRunner.class)

public class NumberRulesTest {

    @Test
    public void numbersAndPhoneNumbersFollowTheHelperRules() {
        // Parsing stops at the first invalid character and reads no sign.
        assertEquals(31, NumberConverter.parseInt("1f", true));
        assertEquals(12, NumberConverter.parseInt("12ab"));
        assertEquals(0, NumberConverter.parseInt("-5"));
        assertEquals("4294967295", NumberConverter.formatInt(-1, true, 0, false));
        assertEquals("00FF", NumberConverter.formatInt(255, false, 4, true));

        assertTrue(StringUtil.isDigits("0123"));
        assertFalse(StringUtil.isDigits("12a"));
        assertEquals(5, StringUtil.parseIntOr("", 5));

        // NSN matches count as the same number.
        PhoneNumberHelper helper = PhoneNumberHelper.getInstance();
        assertTrue(helper.isSameNumber("+15551234567", "5551234567"));
        assertFalse(helper.isSameNumber("+15551234567", "+15551234568"));
    }

    @Test
    public void aQuotedAddressEndingInABackslashIsRefused() {
        assertFalse(ContactValidator.isValidEmail("\"john\\"));
    }
}
