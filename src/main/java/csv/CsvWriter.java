package csv;

import java.io.IOException;
import java.io.Writer;

/**
 * Implementation of the RowWriter which formats each row in accordance with the separator, quote and escape
 * characters specified in the constructor.
 */
public class CsvWriter extends BaseCsvWriter {
    /**
     * Field separator character - set to '\0' to disable,
     */
    protected final char separator;
    /**
     * Character used to delimit string fields or '\0' to disable quoting
     */
    protected final char quoteChar;
    /**
     * Character written before each special character of a quoted field. It may be set to '\0' to disable.
     */
    protected final char escapeChar;



    /**
     * Constructor which defaults the field separator, quote char, and escape char to the values of ',', '"',
     * and '"', and the line end to "\n".
     * @param writer the character-based stream to append the file data
     */
    public CsvWriter( Writer writer ) {
        // With these defaults a quote inside a field is escaped by doubling it.
        this( writer, ',', '"', '"', "\n" );
    }

    @Override
    protected void appendRecord( String[] record, boolean quoteAll, Appendable dst ) throws IOException {
        // A null record writes nothing, not even the line end; an empty array writes only the line
        // end.
        if( record == null ) return;

        for(int i = 0; i < record.length; i++ ) {
            if( i != 0 ) {
                dst.append( separator );
            }

            String s = record[i];
            // A null field leaves an empty slot between separators and is never quoted, even with
            // quoteAll.
            if( s != null ) {
                // Example with defaults: a,b becomes "a,b" and say "hi" becomes "say ""hi""".
                Boolean dirty = needsQuoting( s );
                appendQuote( quoteAll, dst, dirty );
                if( dirty ) {
                    appendEscaped( s, dst );
                } else {
                    dst.append( s );
                }
                appendQuote( quoteAll, dst, dirty );
            }
        }

        dst.append( getLineEnd() );
        // The whole row, line end included, reaches the writer in a single write call.
        getWriter().write( dst.toString() );
    }

    private void appendQuote( boolean quoteAll, Appendable dst, Boolean dirty ) throws IOException {
        // With quoteChar '\0' no quotes are written, and dirty fields rely on escaping alone.
        if( quoteAll || dirty ) {
            if(quoteChar != '\0') {
                dst.append( quoteChar );
            }
        }
    }

    protected boolean isSpecialChar( char c ){
    	if(quoteChar == '\0') {
    		// without quoting, separators and newlines have to be escaped as well
    		return c == quoteChar || c == escapeChar || c == separator || c == '\n';
    	}

    	return (c == quoteChar) || (c == escapeChar);
    }

    protected void appendChar( Appendable dst, char c ) throws IOException {
        // Escaping needs escapeChar enabled; with quoting on, only quote and escape characters are
        // prefixed.
        if( escapeChar != '\0' && isSpecialChar( c ) ) {
            dst.append( escapeChar );
         }

        dst.append( c );
    }

    protected void appendEscaped( String field, Appendable dst ) throws IOException {
        for(int i = 0; i < field.length(); i++ ) {
            appendChar( dst, field.charAt( i ) );
        }
    }

    protected boolean needsQuoting( String field ) {
        return (( field.indexOf( quoteChar ) != -1 ) || ( field.indexOf( escapeChar ) != -1 )
                || ( field.indexOf( separator ) != -1 ) || ( field.contains("\n") ) || (field.contains("\r")));
    }

    /**
     * Constructor which specifies the field separator, quote char, and escape char explicitly. Any of then may
     * be specified as '\0' to disable.
     * @param writer the character-based stream to append the file data
     * @param fieldDelim the separator character, typically comma
     * @param quoteChar character used to quote a string field, or '\0' to disable quoting
     * @param escapeChar character used escape a quote or escape appearing in the field data, or '\0' to disable
     * @param lineEnd the line delimiter appended after each row
     */
    public CsvWriter(Writer writer, char fieldDelim, char quoteChar, char escapeChar, String lineEnd) {
        super(writer, lineEnd);
        this.escapeChar = escapeChar;
        this.quoteChar = quoteChar;
        this.separator = fieldDelim;
    }
}
