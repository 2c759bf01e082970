/*
 * Writes the entries of an Android Bundle into a StringBuilder as text, one entry per line, and
 * recurses into nested bundles so their entries follow a header line for the key that holds them.
 */
package app.log2;

import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class BundleFormatter {
    public static void appendBundle(StringBuilder stringBuilder, Bundle bundle) {
        // Only a null top-level bundle prints " null", because nested values reach the recursive
        // call only after the null check below.
        if (bundle == null) {
            stringBuilder.append(" null");
            return;
        }
        Set<String> keySet = bundle.keySet();
        Iterator it = keySet.iterator();
        // The loop has no exit condition of its own and ends only through the return in the else
        // branch, once the iterator is exhausted.
        while (true) {
            if (it.hasNext()) {
                String key = (String) it.next();
                Object value = bundle.get(key);
                // A key whose value is null is skipped entirely, so the key does not appear in the
                // output.
                if (value != null) {
                    if (value instanceof Bundle) {
                        // Nested entries are written without indentation, so depth is visible only
                        // through the "key bundle:" header lines.
                        stringBuilder.append("\n" + key + " bundle:");
                        appendBundle(stringBuilder, (Bundle) value);
                    } else if (value instanceof Uri) {
                        stringBuilder.append("\n" + key);
                        stringBuilder.append("=");
                        stringBuilder.append(value);
                    } else if (value instanceof String) {
                        stringBuilder.append("\n" + key);
                        stringBuilder.append("=");
                        stringBuilder.append((String) value);
                    } else {
                        // Other types print the class name in brackets before the value, for
                        // example an Integer 5 under "count" becomes
                        // "\ncount=(java.lang.Integer)5".
                        stringBuilder.append("\n" + key);
                        StringBuilder stringBuilder2 = new StringBuilder();
                        stringBuilder2.append("=(");
                        stringBuilder2.append(value.getClass().getCanonicalName());
                        stringBuilder2.append(")");
                        stringBuilder.append(stringBuilder2.toString());
                        stringBuilder.append(value);
                    }
                }
            } else {
                return;
            }
        }
    }
}
