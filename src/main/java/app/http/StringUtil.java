package app.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import app.events.NumberConverter;

/**
 * The Class StringUtil.
 *
 */ 
public class StringUtil {
	/**
	 * The pattern is matched literally, not as a regex, and matches don't overlap: "aa" in "aaa"
	 * is replaced once, leaving "a" after it.
	 */
	static public String replaceAll(String source, String pattern, String replacement) {
		StringBuffer replacedStrB = new StringBuffer();

		if (source == null)
			return null;

		int startIdx = 0;
		int idxOfEndSrchString = -1;
		while ((idxOfEndSrchString = source.indexOf(pattern, startIdx)) > -1) {
			replacedStrB.append(source.substring(startIdx, idxOfEndSrchString));
			replacedStrB.append(replacement);
			startIdx = idxOfEndSrchString + pattern.length(); // start the index to search after the search string
		}
		if (startIdx < source.length())
			replacedStrB.append(source.substring(startIdx));
		return replacedStrB.toString();
	}

	static public String removeChars(String pSource, String pChars) {
		int i=0;
		if (pSource == null)
			return null;

		// A blank pChars, including one that is only whitespace, returns the source as is, so
		// spaces alone can't be removed.
		if (isBlank(pChars))
			return pSource;

		StringBuffer replacedStrB = new StringBuffer();
		while (i<pSource.length()) {
			char ch = pSource.charAt(i);
			ch = pSource.charAt(i);
			if (pChars.indexOf(ch) == -1)
				replacedStrB.append(ch);
			i++;
		}
		return replacedStrB.toString();
	}
public static boolean equalsIgnoreCase(String str1, String str2) {
		
		// Both arguments must be non-null.
		return str1.toLowerCase().equals(str2.toLowerCase());
	}
	/**
	 * This method extracts the string that lies between 2 markers in an input
	 * string. The parameter pattern consists of a prefix marker and a suffix
	 * marker with a $ in between that marks the place where the substring to be
	 * extracted begins. If no prefix is provided, the substring will start at
	 * the very beginning of the input string. If no suffix is provided, the
	 * substring will run till the end of the input string. If the start marker
	 * or end market is not found, then null is returned.
	 * <br><b>Example:</b><br>
	 * The string in xml tag like this : &lt;foo&gt;blah blah &lt;/foo&gt;<br>
	 * Extracting string blah blah would be performed in this code:<br>
	 * String note=StringUtil.extractBetween("&lt;foo&gt;blah blah &lt;/foo&gt;","&lt;foo&gt;$&lt;/foo&gt;", 0)
	 *
	 * @param str
	 *            Input string
	 * @param pattern
	 *            Pattern to seperate the substring whose value has to be
	 *            extracted from rest of input string.
	 * @param pStartIndex
	 *            Begin position
	 * @return First instance of substring between marker 1 and marker 2
	 */
	static public String extractBetween(String str, String pattern, int pStartIndex) {
		String startPattern, endPattern;

		int dollarIndex = pattern.indexOf("$");
		if (dollarIndex == -1)
			return null;
		startPattern = pattern.substring(0, dollarIndex);
		endPattern = pattern.substring(dollarIndex + 1);
		if (!startPattern.equals("")) {
			startPattern = pattern.substring(0, dollarIndex);
			pStartIndex = str.indexOf(startPattern, pStartIndex);
			if (pStartIndex == -1) {
				/* This means the start pattern was not found! */
				return null;
			} else {
				// dollarIndex equals the prefix length, so this moves past the prefix. For
				// "<foo>blah</foo>" with "<foo>$</foo>", the text starts at 5 and ends at 9,
				// giving "blah".
				pStartIndex += dollarIndex;
			}
		}

		int endIndex;
		if (endPattern.equals("")) {
			endIndex = str.length();
		} else {
			endPattern = pattern.substring(dollarIndex + 1);
			endIndex = str.indexOf(endPattern, pStartIndex);
			if (endIndex == -1) {
				/* This means the end pattern was not found! */
				return null;
			}
		}

		return str.substring(pStartIndex, endIndex);
	}

	/**
	 * This method parses a comma separated string and return a list of integers
	 *
	 * @param str
	 *            the str
	 *
	 * @return the list object having Integers in it
	 */
	static public List<Integer> splitToIntList(String str) {
		List<Integer> list = new ArrayList<Integer>();
		// StringTokenizer skips empty tokens, so "1,,2" gives [1, 2]. A token with spaces or
		// non-digits throws NumberFormatException.
		StringTokenizer stringTokenizer = new StringTokenizer(str, ",");
		while (stringTokenizer.hasMoreTokens()) {
			list.add(new Integer(stringTokenizer.nextToken()));
		}

		return list;
	}
	/**
	 * To Check whether String is blank or not.
	 *
	 * @param s
	 *            String check
	 * @return boolean Returns true if string is null or contains only whitespace
	 */

	public static final boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
	static public boolean isDigits(String string) {
		// An empty string returns true, and only ASCII 0-9 count as digits.
		char chars[] = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] < '0' || chars[i] > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * To Check whether String is not empty or not.
	 *
	 * @param s
	 *            String check
	 * @return boolean Returns true if string is not null, and it's length is not equal to zero
	 */

	public static final boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * parses string value for int value. If string is successfully parsed, then
	 * it returns the value or else it returns the default value
	 *
	 * @param value
	 *            String Value
	 * @param defaultIntValue
	 *            Default Int Value
	 * @return int int
	 */
	public static int parseIntOr(String value, int defaultIntValue) {
		// Only null or empty input takes the default; any other text goes straight to the parser.
		return StringUtil.isNotEmpty(value) ? NumberConverter.parseInt(value)
                : defaultIntValue;
	}

	/**
	 * This method joins the list objects into a string separated with commas.
	 *
	 * @param intList
	 *            list object containg integer objects
	 *
	 * @return String value of the all the items in the passed list, separated
	 *         by commas
	 */
	static public String joinIntegers(List<Integer> intList) {
		StringBuilder sb = new StringBuilder();
		Iterator<Integer> iterator = intList.iterator();
		while (iterator.hasNext())
			sb.append(iterator.next().intValue() + ",");
		// This drops the trailing comma. The list must hold at least one element, or
		// deleteCharAt(-1) throws.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
}
