package push;

import app.events.NumberConverter;
import app.http.StringUtil;
import app.logging.DebugLog;

import java.util.Vector;

public class ParsedCommands implements PushPayload {
	
	// encapsulate parsed command
	public static class Entry {
	    // value type ('s' - string; 'v' - int)
	    public char type = 0;
	    public int index = 0;
	    public int value = 0;
	    public String strValue = null;
	    public int intValue = 0;
	    
	    // for string value
	    Entry (char type, int index, int value, String strV) {
	        this.type = type;
	        this.index = index;
	        this.value = value;
	        this.strValue = strV;
	    }
	    
	    // for number value
	    Entry (char type, int index, int value, int intV) {
	        this.type = type;
	        this.index = index;
	        this.value = value;
	        this.intValue = intV;
	    }
	}
	
	Vector<Entry> entries= new Vector<Entry>();
	
	public Vector<Entry> getEntries() {
        return entries;
    }
	
    public static ParsedCommands parse(String content){
		ParsedCommands cmds = new ParsedCommands();
        char valType;
        int pos = 0;

        while (pos < content.length()) {
            int idLen = 0, valLen = 0;
            int strValLen = 0;
            valType = Character.toLowerCase(content.charAt(pos++));
            
            String strId = StringUtil.extractBetween(content, "$.", pos);
            if(strId == null) {
            	DebugLog.logError(
            			5,
            			"CM+CFS fail parse type/index");
            	return null;
            }
            idLen = strId.length() + 2;  // len is for "$."
            pos += idLen - 1;
            String strVal = StringUtil.extractBetween(content, "$=", pos);
            if (strVal == null) {
            	DebugLog.logError(
            			5,
            			"CM+CFS fail parse type/index");
            	return null;
            }
            valLen = strVal.length() + 2;  // len is for "$="
            pos += valLen - 1;
            if (valType == 's') {
                String strLen;
                String valContent = null;
                if (content.length() < pos + 2) {
                    if (content.length() - pos == 0) {
                        strLen = "0";
                        strValLen = pos;
                    } else {
                        strLen = content.substring(pos, content.length());
                        strValLen = pos + strLen.length();
                    }
                } else {
                    strLen = content.substring(pos, pos + 2);
                    strValLen = pos + 2;
                }
                
                if(NumberConverter.parseInt(strLen, true) != 0) {
                	if (NumberConverter.parseInt(strLen, true) + strValLen > content.length()) {
                		DebugLog.logError(
                				5,
                				"CM+CFS fail parse string value");
                		return null;
                	}
                	valContent = 
                			content.substring(strValLen, NumberConverter.parseInt(strLen, true) + strValLen);
					pos = strValLen + valContent.length() + 1;
				} else {
					valContent = "";
					pos = strValLen + 1;
				}
				cmds.entries.addElement(
						new Entry(
								valType, 
								NumberConverter.parseInt(strId, true),
								NumberConverter.parseInt(strVal, true), 
								valContent
						)
				);
            } else if (valType == 'v') {
                int NumLen = 0;
                String strNum = StringUtil.extractBetween(content, "$,", pos);
                if(strNum != null) {
                	NumLen = strNum.length() + 1; // as extract output exclude delimiter
                } else {
                    strNum = content.substring(pos, content.length());
                	NumLen = strNum.length();
                }
				pos += NumLen;
				cmds.entries.addElement(
						new Entry(
								valType, 
								NumberConverter.parseInt(strId, true),
								NumberConverter.parseInt(strVal, true),
								NumberConverter.parseInt(strNum, true)
						)
				);
            }
        }
        return cmds;
	}
}
