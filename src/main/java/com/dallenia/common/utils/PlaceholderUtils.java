/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.dallenia.common.utils;

public final class PlaceholderUtils {}
