/*
 * Null-safe emptiness check: a null list and a list of size zero both count as empty.
 */
package com.inmobi.blend.ads.utils;

import java.util.List;

public class Utils {
    public static  <T> boolean  isListEmpty(List<T> list) {
        return  list == null || list.isEmpty();
    }
}
