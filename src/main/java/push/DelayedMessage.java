package push;

import app.events.NumberConverter;
import app.logging.DebugLog;
import device.Clock;

import java.util.StringTokenizer;

public class DelayedMessage implements PushPayload {

	public int deliveryTime = 0;
	
	public int delay = 0;

	// the actual text message data
	public String text = null;
	
	public int state = 0;

	public int getDeliveryTime() {
		return deliveryTime;
	}

	public int getDelay() {
		return delay;
	}

	public String getText() {
		return text;
	}
	
	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getState() {
		return state;
	}

	/**
	 * 	Parse the message and return the corresponding data structure 
	 */
	public static PushPayload parse(String str) {
		DelayedMessage message = null;
		
		StringTokenizer tokenizer = new StringTokenizer(str, ",");
		try {
			int deliveryTime = NumberConverter.parseInt(
					tokenizer.nextToken(), true);
			int delay = NumberConverter.parseInt(
					tokenizer.nextToken(), true);
			if (deliveryTime <= 0 || delay <= 0) {
				DebugLog.logError(
						33,
						"deliveryTime %d, delay %d",
						deliveryTime, delay);
				return null;
			}
			String text = "";
			if (tokenizer.hasMoreTokens()) {
				text = tokenizer.nextToken();
			}
				int currentTime = (int) Clock.getCurrentTimeSeconds();
				if (deliveryTime > currentTime) {
					// a delivery time in the future is clamped to now
					deliveryTime = currentTime;
				}
				
				message = new DelayedMessage(deliveryTime, text);
				message.setDelay(delay);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return message;
	}

	public DelayedMessage(int deliveryTime, String text) {
		this.deliveryTime = deliveryTime;
		this.text = text;
		this.state = 1;
	}
	
	public DelayedMessage(int deliveryTime, String text, int delay, int state) {
		this.deliveryTime = deliveryTime;
		this.text = text;
		this.delay = delay;
		this.state = state;
	}
}
