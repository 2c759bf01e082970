package com.dallenia.common.utils;

/**
 * Placeholder class
 */
public final class PlaceholderA
{

}
