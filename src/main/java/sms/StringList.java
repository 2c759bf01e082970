/*
 * Ordered list of strings backed by a Vector; SmsMessage2 inherits it to hold recipients, which
 * are added with add and read by zero-based index.
 */
package sms;

import java.util.Vector;

public class StringList 
{
	public final int FLAG_FIRST     		= 0x01;
	public final int FLAG_SECOND    		= 0x02;
	public final int FLAG_THIRD     		= 0x04;
	
	private int				position 		= 0;
	private Vector<String> 	items 			= new Vector<String>();
	private Vector<String> 	secondaryItems 	= new Vector<String>(); 
	
	StringList() {
		// does nothing
	}
	
	public void add(String s) {
		items.addElement(s);
	}
	
	public String get(int index) {
		return items.elementAt(index);
	}
	
	public int size() {
		return items.size();
	}
}
