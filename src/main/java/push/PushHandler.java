package push;

public interface PushHandler {
    // return 1 if handled
    public int handle(PushMessage msg);
}
