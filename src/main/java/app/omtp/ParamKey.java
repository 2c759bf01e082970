package app.omtp;

/**
 * A field name of an OMTP SMS.
 */
public interface ParamKey {

    String getKey();
}
