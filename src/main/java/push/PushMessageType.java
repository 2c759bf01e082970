package push;

/**
 * Channel a push message arrived on. DefaultWorker passes it as its ordinal.
 */
public enum PushMessageType {
	NONE,
	SMS,
	FCM
}
