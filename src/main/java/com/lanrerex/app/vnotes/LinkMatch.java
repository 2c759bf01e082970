/*
 * Records one link match's text range, candidate schemes and resolved url.
 */
package com.lanrerex.app.vnotes;

class LinkMatch {
	public int start;
	public int end;
	public String[] prefixes;
	public String url;
}
