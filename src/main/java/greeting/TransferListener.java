package greeting;

/**
 * Progress of a greeting upload.
 */
public interface TransferListener {

    void onProgress(long transferredBytes, long totalBytes);
}
