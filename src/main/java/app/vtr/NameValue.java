/*
 * Mutable pair of name and value strings, both starting empty.
 */
package app.vtr;

public class NameValue {
    public String name = "";
    public String value = "";
}
