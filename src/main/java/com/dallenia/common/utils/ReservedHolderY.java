/*
 * Declares an empty final class with no fields or methods.
 */
package com.dallenia.common.utils;

public final class ReservedHolderY {
}
