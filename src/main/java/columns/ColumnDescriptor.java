package columns;

/**
 * Describes a column by its index, type name and name.
 */
public interface ColumnDescriptor {

    /**
     * Whether the index starts at zero or one is left to the implementation.
     */
    int getIndex();

    String getTypeName();

    String getColumnName();
}
