package push;

import app.events.NumberConverter;

import java.util.StringTokenizer;

public class SmsRecord implements PushPayload {
	
	protected String sender = null;
	protected long timestamp = 0;
	protected String body = null;
	
	protected long number = 0;
	protected long size = 0;
	protected long tail = 0;
	protected long rate = 0;
	protected long limit= 0;
	protected long flags = 0;
	
	private static final int FLAG_RATE = 1;
	private static final int FLAG_LIMIT = 2;
	private static final int FLAG_NUMBER = 4;
	private static final int FLAG_SIZE = 8;
	private static final int FLAG_TAIL = 16;
	
	public SmsRecord(	String sender, 
						long timestamp, 
						String body, 
						long number, 
						long size, 
						long tail, 
						long rate, 
						long limit, 
						long flags) 
	{
		this.sender = sender;
		this.timestamp = timestamp;
		this.body = body;
		this.number = number;
		this.size = size;
		this.tail = tail;
		this.rate = rate;
		this.limit = limit;
		this.flags = flags;
	}
	
	/**
	 * 	Parse the message and return the corresponding data structure 
	 */
	public static PushPayload parse(String str) {
		SmsRecord record = null;

		StringTokenizer tokenizer = new StringTokenizer(str, ",");
		try {
			String type = tokenizer.nextToken();
			if(type.equals("N")) {
				String sender = tokenizer.nextToken();
				long timestamp = NumberConverter.parseLong(tokenizer.nextToken(), true);
				String body = "";
				if(tokenizer.hasMoreTokens()) {
					body = tokenizer.nextToken();
				}
				long number = 0;
				long size = 0;
				long tail = 0;
				long rate = 0;
				long limit = 1;
				long flags = 0;
				
				while(tokenizer.hasMoreTokens()) {
					String kv = tokenizer.nextToken();
					char k = kv.charAt(0);
					String v = "";
					if(kv.length() > 1 ) {
						v = kv.substring(1);
					}
					switch(k) {
						case 'S':
							number = NumberConverter.parseLong(v, true);
							flags |= FLAG_NUMBER;
							break;
						case 'M':
							size = NumberConverter.parseLong(v, true);
							flags |= FLAG_SIZE;
							break;
						case 'T':
							tail = NumberConverter.parseLong(v, true);
							flags |= FLAG_TAIL;
							break;
						case 'R':
							rate = NumberConverter.parseLong(v, true);
							flags |= FLAG_RATE;
							break;
						case 'C':
							limit = NumberConverter.parseLong(v, true);
							flags |= FLAG_LIMIT;
							break;
					}
				}
				
				record = new SmsRecord(	sender, 
										timestamp,
										body,
										number,
										size,
										tail,
										rate,
										limit,
										flags
										);
			}
		} catch(Exception ex) {
			
		}

		return record;
	}
	
	public boolean hasFlag(int flag) {
		return (this.flags & flag) != 0;
	}
	
	public String getBody() {
		return body;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getSender() {
		return sender;
	}
	
	public long getValue(int flag) {
		switch(flag) {
		case FLAG_LIMIT: return limit;
		case FLAG_NUMBER: return number;
		case FLAG_RATE: return rate;
		case FLAG_SIZE: return size;
		}
		return 0;
	}
}
