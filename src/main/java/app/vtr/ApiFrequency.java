/*
 * Plain mutable record of an API name, a frequency string and an execute-now flag, all public and
 * defaulting to empty or false.
 */
package app.vtr;

/**
 * Record for SMF API Frequency.
 */
public class ApiFrequency {
    public String apiName = "";
    public String frequency = "";
    public boolean executeNow = false;

    @Override
    public String toString() {
        return "SMFAPIFrequencyProvider{" +
                "API Name='" + apiName + '\'' +
                ", Frequency=" + frequency +  ", executeNow=" + executeNow +
                '}';
    }
}
