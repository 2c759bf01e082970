package attachment;

/**
 * One row of the vnotes_mime table: the file of a vnote record and its media details.
 */
public class BaseAttachment {
    public long id;
    public int recordId;
    public int fileType;
    public int fileOrder;
    public String fileName;
    public int fileSize;
    public int duration;
    public int transcribeRate;
    public String mimeGuid;
}
