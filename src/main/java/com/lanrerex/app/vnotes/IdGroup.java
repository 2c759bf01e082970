/*
 * Collects numeric ids under a string key as one comma-separated string; for example, id 5
 * followed by appendId(12) gives "5,12".
 */
package com.lanrerex.app.vnotes;

import android.text.TextUtils;

public class IdGroup
{
    IdGroup(String key, long id) {
        appendId(id);
        this.key = key;
    }

    public void appendId(long id) {
        if (TextUtils.isEmpty(ids))
            ids = Long.toString(id);
        else
            ids = ids.concat("," + Long.toString(id));
    }

    public String getIds() {
        return ids;
    }

    public String getKey() {
        return key;
    }

    private String ids;
    private String key;
}
