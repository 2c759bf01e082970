/*
 * Plain holder of three strings, where the third is protected.
 */
package com.lanrerex.app.vnotes;

public class TextHolder {
    public String primary;
    public String secondary;
    protected String tertiary;
}
