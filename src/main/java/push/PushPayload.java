package push;

/**
 * A parsed push message body (SmsRecord, DelayedMessage, ParsedCommands) handed on to MmsService.
 */
public interface PushPayload {
}
