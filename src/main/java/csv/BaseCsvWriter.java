package csv;

import java.io.IOException;
import java.io.Writer;

/**
 * Basic implementation of the RowWriter interface which appends to the character-based stream using the given line
 * delimiter to distinguish each row. Subclasses implement the appendRecord() method which performs field formatting
 * and record serialization.
 */
public abstract class BaseCsvWriter implements RowWriter {
    private final Writer writer;
    private final String lineEnd;
    /**
     * Holds the most recent IOException from writeRow, which cannot throw; each later failure
     * overwrites it, and close throws it once the writer is closed.
     */
    protected volatile IOException lastException;

    protected BaseCsvWriter( Writer writer, String lineEnd ) {
        this.writer = writer;
        this.lineEnd = lineEnd;
    }

    protected abstract void appendRecord( String[] record, boolean quoteAll, Appendable dst ) throws IOException;

    protected final String getLineEnd() {
        return lineEnd;
    }

    protected final Writer getWriter() {
        return writer;
    }

    @Override
    public void close() throws IOException {
        flush();
        writer.close();
        if (lastException != null) throw lastException;
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void writeRow( String[] record, boolean quoteAll ) {
        try {
            // Each row gets its own buffer (initial capacity 1024), so a failed row leaves nothing
            // behind for the next one.
            appendRecord( record, quoteAll, new StringBuilder( 1024 ) );
        } catch(IOException ex) {
            lastException = ex;
        }
    }
}
