/*
 * Wraps libphonenumber's PhoneNumberUtil in a single shared instance that parses, formats,
 * compares and classifies numbers against the device's country. Most methods go through
 * parseNumber, which only parses numbers that are possible for the region from getDeviceCountryIso
 * and yields null otherwise. On null, callers fall back to the input string, an empty string or
 * false. The region code is cached in countryIso after lookup, unless it is empty or "ZZ", in
 * which case each call asks the TelephonyManager again. E.164 normalization is delegated to
 * PhoneNumberNormalizer.
 */
package app.http;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.logging.DebugLog;
import com.lanrerex.app.vnotes.VnoteManager;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class PhoneNumberHelper {
	private static PhoneNumberHelper instance;
	private PhoneNumberUtil phoneUtil;
	/**
	 * Cached upper-case region code, null until getDeviceCountryIso first runs.
	 */
	private String countryIso;

	private PhoneNumberHelper() {
		phoneUtil = PhoneNumberUtil.getInstance();
		countryIso = null;
	}

	/**
	 * Lazily creates the one instance; synchronized so concurrent first calls share one object and
	 * one countryIso cache.
	 */
	public static synchronized PhoneNumberHelper getInstance() {
		if (instance == null) {
			instance = new PhoneNumberHelper();
		}
		return instance;
	}

	private PhoneNumber parseNumber(String pNumber) {
		PhoneNumber result = null;
		try {
			// Possibility is checked before parsing, so impossible inputs give null without an
			// exception; a parse failure is logged and also gives null.
			if (phoneUtil.isPossibleNumber(pNumber, getDeviceCountryIso())) {
				result = phoneUtil.parse(pNumber, getDeviceCountryIso());
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
			DebugLog.logError(2,String.format("Exception in parseMDN(%s)",
					pNumber), e);
		}

		return result;
	}

	/**
	 * Get MDN's last 10 digits
	 *
	 * @param pNumber
	 * @return the last 10 digits of the mdn, or empty string if the MDN format
	 *         is not valid
	 */
	public String lastTenDigits(String pNumber) {
		String mdn = normalizeNumber(pNumber);
		// TextUtils.isEmpty also covers a null normalizer result; e.g. a normalized "+12025550123"
		// keeps "2025550123", while anything under 10 characters gives "".
		if (!TextUtils.isEmpty(mdn) && mdn.length() >= 10) {
			return mdn.substring(mdn.length() - 10);
		} else {
			return "";
		}
	}

	/**
	 * Formats the number in national format when it is valid for the device
	 * country, else in international format.
	 *
	 * @param pNumber
	 * @return the formatted number, or pNumber if it cannot be parsed
	 */
	public String formatNumber(String pNumber) {
		String formatNumber = pNumber;
		PhoneNumber mdn = parseNumber(pNumber);
		if (mdn != null) {
			// Numbers valid for the device region get national format; all other parsed numbers
			// get international format.
			if (phoneUtil.isValidNumberForRegion(mdn, getDeviceCountryIso()))// isDomestic
			{
				formatNumber = phoneUtil.format(mdn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
			} else {
				formatNumber = phoneUtil.format(mdn,
						PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			}
		}
		return formatNumber;
	}

	public String normalizeNumber(String pNumber) {
		return  PhoneNumberNormalizer
				.getInstance().formatNumberToE164(pNumber);
	}

	public String subscriberKey(String pNumber) {
		return lastTenDigits(pNumber);
	}

	public String formatForMobileDialing(String pNumber) {
		try {
			PhoneNumber mdn = parseNumber(pNumber);
			// Any exception here is logged and the raw input is returned instead.
			return phoneUtil.formatNumberForMobileDialing(mdn,
					getDeviceCountryIso(), false);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(2,"Exception in formatNumberForMobileDialing " + e
					.getMessage());
			return pNumber;
		}
	}

	public String getDeviceCountryIso() {
		// Re-resolves when nothing is cached or the cache holds "ZZ", libphonenumber's unknown
		// region. Without a TelephonyManager the value stays "ZZ", so the lookup repeats next
		// call; an empty SIM country falls back to the network country.
		if (TextUtils.isEmpty(countryIso) || countryIso.equals("ZZ")) {
			TelephonyManager tm = (TelephonyManager) VnoteManager
					.getAppContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			String currencyCode = "ZZ";
			if (tm != null) {
				currencyCode = tm.getSimCountryIso();
			}

			countryIso = currencyCode
					.isEmpty() ? tm.getNetworkCountryIso()
					: currencyCode;
			countryIso = countryIso.toUpperCase();
			DebugLog.logDebug(2,"getDeviceCountryIso: " + countryIso);
		}
		return countryIso;
	}

	/**
	 * Get national number
	 *
	 * @param mdn
	 * @return '<NationalNumber>', or the passed mdn unchanged if it cannot be
	 *         parsed
	 */
	public String getNationalNumber(String mdn) {
		String natNumber = mdn;
		PhoneNumber number = parseNumber(mdn);

		if (number != null) {
			// Only the national significant digits are kept, e.g. "+1 202-555-0123" gives
			// "2025550123".
			natNumber = Long.toString(number.getNationalNumber());
		}

		return natNumber;
	}

	public boolean isSameNumber(String mdn1, String mdn2) {
		PhoneNumberUtil.MatchType match = phoneUtil.isNumberMatch(mdn1, mdn2);
		// EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH count as the same number; NO_MATCH and
		// NOT_A_NUMBER do not.
		if (match == PhoneNumberUtil.MatchType.EXACT_MATCH
				|| match == PhoneNumberUtil.MatchType.NSN_MATCH
				|| match == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the number parses for the device country and is a valid number.
	 */
	public boolean isValidNumber(String mdn) {
		PhoneNumber parsedMDN = parseNumber(mdn);
		return parsedMDN != null && phoneUtil.isValidNumber(parsedMDN);
	}

	public boolean isValidPattern(String mdn) {
		return (phoneUtil.isPossibleNumber(mdn, getDeviceCountryIso()));
	}

	public boolean isMobile(String mdn) {
		PhoneNumber parsedMDN = parseNumber(mdn);
		if (parsedMDN != null
				&& phoneUtil.isValidNumberForRegion(parsedMDN,
						getDeviceCountryIso())) {
			String nsn = phoneUtil.getNationalSignificantNumber(parsedMDN);
			PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(parsedMDN);
			// The number must be valid for the device region, its national significant number must
			// be possible there, and its type must be MOBILE or FIXED_LINE_OR_MOBILE.
			if (nsn != null && isValidPattern(nsn)
					&& (type == PhoneNumberUtil.PhoneNumberType.MOBILE
					|| type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSupportedNumber(String mdn) {
		PhoneNumber parsedMDN = parseNumber(mdn);
		// A parsed number that records a leading-zero count other than 2 is rejected; otherwise it
		// is accepted when valid or possible for the device region.
		if (parsedMDN != null && !(parsedMDN.hasNumberOfLeadingZeros() && parsedMDN.getNumberOfLeadingZeros() != 2)) {
			return phoneUtil.isValidNumber(parsedMDN)
					|| phoneUtil.isPossibleNumber(mdn, getDeviceCountryIso());
		} else {
			return false;
		}
	}
}
