package csv;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Interface which may be used to export rows or collections of positional string data.
 */
public interface RowWriter extends Closeable, Flushable {
    /**
     * Outputs the given record with optional field formatting.
     * @param row the row data
     * @param force indicates if every field must be quoted
     */
    void writeRow( String []row, boolean force );

    /**
     * Convenience method which simply invokes the two-argument form of writeRow() with the force flag set to true.
     * @param row the row data
     */
    default void writeLine( String []row ) {
        // Quotes every field; call writeRow with false to quote only fields holding special
        // characters.
        writeRow( row, true );
    }
}
