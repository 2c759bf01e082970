package app.omtp;

/**
 * An enum whose constants are sent in OMTP SMS fields under a code.
 */
public interface KeyedEnum {

    String getCode();
}
