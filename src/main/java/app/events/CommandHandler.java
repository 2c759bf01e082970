package app.events;

/**
* Derivatives of this implement to respond to certain string commands.
*/
public interface CommandHandler {
    /**
    * The callback this object gets when a posted string command is received.
    *
    * @param  command Remaining digits of the command.
    * @return True if successfully handled; False if not recognized.
    */
    boolean matches(String command);
}
