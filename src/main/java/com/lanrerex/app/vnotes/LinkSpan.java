/*
 * Finds web URLs, domain names and phone numbers in text with the Android Patterns regexes, in the
 * manner of Linkify, and marks each with a LinkSpan whose clicks go only to an
 * OnLinkClickListener. linkify wraps a TextView's text. addLinks gathers matches for each enabled
 * mask bit through gatherMatches and resolveUrl, drops overlaps in removeOverlaps, and then has
 * applySpan replace any URLSpans in each range. Spans draw in the paint's link color without an
 * underline.
 */
package com.lanrerex.app.vnotes;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.util.Patterns;

public class LinkSpan extends ClickableSpan {
	
	public static interface OnLinkClickListener {
		/**
		 * type is the mask that was passed to addLinks when the span was made.
		 */
		public void onLinkClicked(View widget, String[] prefixes, String url, int type); 
	}
	
	private OnLinkClickListener listener;
	private String[] prefixes;
	private String url;
	private int type;
	
	public LinkSpan(OnLinkClickListener listener, String[] prefixes, String url, int type) {
		this.listener = listener;
		this.prefixes = prefixes;
		this.url = url;
		this.type = type;
	}

	private static final void enableLinkMovement(TextView widget) {
		// Links are only clickable with a LinkMovementMethod set, so set one
		// if the view allows clickable links and has none yet.
		MovementMethod m = widget.getMovementMethod();
		if (m == null || !(m instanceof LinkMovementMethod)) {
			if (widget.getLinksClickable()) {
				widget.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	/**
	 * Like Linkify.addLinks, but attaches LinkSpans that report clicks to the
	 * given listener.
	 */
	public static final boolean addLinks(Spannable text, int mask, OnLinkClickListener listener) {
		if (mask == 0) {
			return false;
		}

		ArrayList<LinkMatch> matches = new ArrayList<LinkMatch>();
		
		// resolveUrl prepends the first entry of an array when a match starts with none of its
		// schemes; the empty entry leaves domain matches unchanged.
		String[] httpPrefixes = new String[] { "http://", "https://", "rtsp://" };
		String[] phonePrefixes = new String[] { "tel:" };
		String[] emptyPrefixes = new String[] { "" };
		
		Linkify.MatchFilter sUrlMatchFilter = Linkify.sUrlMatchFilter;
		Linkify.MatchFilter sPhoneNumberMatchFilter = Linkify.sPhoneNumberMatchFilter;

		if ((mask & Linkify.WEB_URLS) != 0) {
			gatherMatches(matches, text, Patterns.WEB_URL, httpPrefixes, sUrlMatchFilter, null);
		}

		// Bit 0x10 of the mask gathers Patterns.DOMAIN_NAME matches with no filter and the empty
		// prefix.
		if ((mask & 0x10) != 0) {
			gatherMatches(matches, text, Patterns.DOMAIN_NAME, emptyPrefixes, null, null);
		}

		// Phone matches have a transform filter, so resolveUrl uses that filter's output and adds
		// no tel: prefix.
		if ((mask & Linkify.PHONE_NUMBERS) != 0) { 
			gatherMatches(matches, text, Patterns.PHONE, phonePrefixes, sPhoneNumberMatchFilter,
						Linkify.sPhoneNumberTransformFilter);
		}

		// Matches from every enabled pattern are merged before overlaps are removed, so the
		// overlap rules apply across patterns too.
		removeOverlaps(matches);

		if (matches.size() == 0) {
			return false;
		}

		for (LinkMatch match: matches) {
			// The whole mask becomes the span's type, not only the bit of the pattern that
			// matched.
			applySpan(match, text, listener, mask);
		}

		return true;
	}

	public static final boolean linkify(TextView view, int mask, OnLinkClickListener listener) {
		if (mask == 0) {
			return false;
		}

		CharSequence text = view.getText();

		// A Spannable text is changed in place; otherwise a SpannableString copy gets the links
		// and is set back on the view only if a link was added.
		if (text instanceof Spannable) {
			if (addLinks((Spannable) text, mask, listener)) {
				enableLinkMovement(view);
				return true;
			}
		} else {
			text = SpannableString.valueOf(text);

			if (addLinks((Spannable) text, mask, listener)) {
				enableLinkMovement(view);
				view.setText((SpannableString) text);
				return true;
			}
		}

		return false;
	}

	private static final void applySpan(LinkMatch match, Spannable text, OnLinkClickListener listener, int type) {
		LinkSpan span = new LinkSpan(listener, match.prefixes, match.url, type);

		// remove the URLSpans already in this range so they don't overlap
		// the new span
		URLSpan[] applications = text.getSpans(match.start, match.end, URLSpan.class);
		for (int i = applications.length - 1; i >= 0; i--) {
			text.removeSpan(applications[i]);
		}

		// SPAN_POINT_MARK equals SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either end of the link
		// doesn't extend it.
		text.setSpan(span, match.start, match.end, Spanned.SPAN_POINT_MARK);
	}

	/**
	 * Make clickable phone, web URL and unprefixed link matches in the given TextView
	 * 
	 * @param view
	 *            The TextView which contains your text
	 */
	public static void linkifyAll(TextView view, OnLinkClickListener listener) {
		// Three passes with one bit each, so each span's type names the pattern that found it, and
		// overlaps are resolved only within a pass.
		linkify(view, Linkify.PHONE_NUMBERS, listener);
		linkify(view, Linkify.WEB_URLS, listener);
		linkify(view, 0x10, listener);
	}

	private static final void gatherMatches(ArrayList<LinkMatch> matches, Spannable text, Pattern pattern,
				String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
		Matcher m = pattern.matcher(text);

		while (m.find()) {
			int start = m.start();
			int end = m.end();

			// A null filter accepts every match.
			if (matchFilter != null && !matchFilter.acceptMatch(text, start, end)) {
				continue;
			}

			LinkMatch spec = new LinkMatch();
			String url = m.group(0);
			url = resolveUrl(url, schemes, m, transformFilter);

			spec.url = url;
			spec.prefixes = schemes;
			// The span covers the raw match range even when url was rewritten.
			spec.start = start;
			spec.end = end;

			matches.add(spec);
		}
	}

	private static final String resolveUrl(String url, String[] schemes, Matcher matcher,
						Linkify.TransformFilter transformFilter) {
		if (transformFilter != null) {
			url = transformFilter.transformUrl(matcher, url);
		} else {
			boolean foundPrefix = false;
			for (int p = 0; p < schemes.length; p++) {
				String prefix = schemes[p];
				int len = prefix.length();

				if (url.regionMatches(true, 0, prefix, 0, len)) {
					if (!url.regionMatches(false, 0, schemes[p], 0, schemes[p].length())) {
						url = schemes[p] + url.substring(schemes[p].length());
					}

					foundPrefix = true;
					break;
				}
			}

			if (!foundPrefix) {
				url = schemes[0] + url;
			}
		}

		return url;
	}

	/**
	 * Sorts the ranges in an array, and removes the overlaps
	 */
	private static final void removeOverlaps(ArrayList<LinkMatch> spans) {
		// Sorts by start ascending and, for equal starts, by end descending, so the longer of two
		// matches with the same start comes first.
		Collections.sort(spans, new Comparator<LinkMatch>() {
			public final int compare(LinkMatch a, LinkMatch b) {
				int a_start = a.start;
				int b_start = b.start;

				if (a_start < b_start) {
					return -1;
				} else if (a_start > b_start) {
					return 1;
				} else {
					int a_end = a.end;
					int b_end = b.end;

					if (a_end < b_end) {
						return 1;
					} else if (a_end > b_end) {
						return -1;
					}
				}

				return 0;
			}

			public final boolean equals(Object other) {
				return false;
			}
		});

		int len = spans.size();
		int i = 0;

		while (i < len - 1) {
			LinkMatch a = spans.get(i);
			LinkMatch b = spans.get(i + 1);
			int remove = -1;

			// When a overlaps b, b is dropped if it lies inside a or is shorter, and a is dropped
			// if it is shorter; equal lengths keep both. With a=[0,10) and b=[5,12), a has length
			// 10 and b has length 7, so b is removed.
			if ((a.start <= b.start) && (a.end > b.start)) {
				if (b.end <= a.end) {
					remove = i + 1;
				} else if ((a.end - a.start) > (b.end - b.start)) {
					remove = i + 1;
				} else if ((a.end - a.start) < (b.end - b.start)) {
					remove = i;
				}

				if (remove != -1) {
					spans.remove(remove);
					len--;
					// i is not advanced after a removal, so the surviving match is compared with
					// its new neighbour.
					continue;
				}

			}

			i++;
		}
	}

	@Override
	public void onClick(View widget) {
		if (listener != null) {
			listener.onLinkClicked(widget, prefixes, url, type);
		}
	}
	
	@Override
	public void updateDrawState(TextPaint textPaint) {
		textPaint.setColor(textPaint.linkColor);
		textPaint.setUnderlineText(false);
	}
}
