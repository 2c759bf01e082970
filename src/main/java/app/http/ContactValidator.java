package app.http;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class ContactValidator {
	public static boolean isSpecialNumber(String mdn){
		String specialNumber = mdn;
		if (!TextUtils.isEmpty(specialNumber)) {
			// "+1" and then a lone "1" are both stripped, so "+11" followed by ten digits also
			// reaches the length test. The length counts characters, not only digits.
			if (specialNumber.startsWith("+1")) {
				specialNumber = specialNumber.substring(2,
						specialNumber.length());
			}

			if (specialNumber.startsWith("1")) {
				specialNumber = specialNumber.substring(1,
						specialNumber.length());
			}

			if (specialNumber.length() == 10) {
				if (specialNumber.startsWith("999")
						|| specialNumber.startsWith("998")
						|| specialNumber.startsWith("997")) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Validate email address
	 */
	public static boolean isValidEmail(String email) {
		if (email != null) {
			final int len = email.length();
			int i;
			int c;
			for (i = 0; i < len; ++i) {
				c = email.charAt(i);
				// A quoted segment may start the local part or follow '.' or '"'. Inside it a
				// backslash escapes the next char, and after the closing quote only '.' or '@' may
				// come.
				if (c == '"' && (i == 0 || email.charAt(i - 1) == '.'
						|| email.charAt(i - 1) == '"')) {
					// quoted part: scan up to the closing quote
					while (i + 1 < len) {
						c = email.charAt(i + 1);
						if (c == '"') {
							break;
						} else if (c == '\\') {
							i += 2;
							if (i >= len)
								return false;
							c = email.charAt(i);
							if (c == ' ')
								continue;
						} else {
							++i;
						}
						if (c <= ' ' || c >= 127)
							return false;
					}
					i += 2;
					if (i >= len)
						return false;
					c = email.charAt(i);
					if (c == '@')
						break;
					if (c != '.')
						return false;
					continue;
				}
				if (c == '@') {
					break;
				} else if (c <= ' ' || c >= 127) {
					return false;
				}

				// next char -- nospaces
				if ("()<>@,;:\\\"[]".indexOf(c) >= 0)
					return false;
			}
			// a local part that is empty or ends with '.' is invalid
			if (i == 0 || email.charAt(i - 1) == '.')
				return false;
			// If there is no '@', the loop ends at len and this returns false.
			i += 1;
			if (i >= len)
				return false;
			final int first = email.charAt(i);
			int dotscount = 0;
			int charcount = 0;
			for (int j = i; j < len; j++) {
				c = email.charAt(j);
				if (c == '.') {
					if (c == first || email.charAt(j - 1) == '.')
						return false;
					dotscount++;
					charcount = 0;
				} else if (c <= ' ' || c >= 127) {
					return false;
				} else if ("()<>@,;:\\\"[]".indexOf(c) >= 0)
					return false;
				else
					charcount++;
			}

			if (dotscount < 1 || charcount < 2)
				return false;

			return true;

		} else {
			return false;
		}
	}
	
	/**
	 * Checks if the contactData is a valid contact address
	 * 
	 * @param contactData
	 *            a mdn or an email address
	 * @return true if the number is supported or a special number
	 */
	public static boolean isContactAddress(String contactData) {
		
		if(TextUtils.isEmpty(contactData)) {
			return false;
		}
		
		// This is true when either the supported-number check or the special-number check accepts
		// the input.
		return PhoneNumberHelper.getInstance().isSupportedNumber(contactData) || isSpecialNumber(contactData);

	}

	/**
	 * Checks if the contactData is a valid contact address
	 * 
	 * @param contactData
	 *            a mdn
	 * @return boolean
	 */
	public static boolean isGlobalNumber(String contactData) {

		if (TextUtils.isEmpty(contactData)) {
			return false;
		}

		// strip the parentheses of a leading "(xxx) " area code before validating
		if (contactData.charAt(0) == '(')
			contactData = contactData.replace("(", "").replace(") ", "-");

		// This runs after the parenthesis rewrite, so ") " has already become "-" before the
		// remaining spaces are removed.
		if (contactData.contains(" "))
			contactData = contactData.replace(" ", "");
		
		return PhoneNumberUtils.isGlobalPhoneNumber(contactData);

	}

}
