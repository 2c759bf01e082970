package attachment;

/**
 * One vnotes_mime row: a data file of a vnote record.
 */
public class MimeEntry {
    public int recordId;
    public int fileType;
    public String filename;
    public int duration;
}
