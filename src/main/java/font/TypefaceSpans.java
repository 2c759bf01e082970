/*
 * Builds SpannableStrings whose whole text carries a custom typeface span, choosing a sans-serif
 * family and style from a type name. Each create method wraps the text and gets its typeface from
 * getTypeface, which maps the name to a style code and the code to a Typeface.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;

import com.lanrerex.app.utils.font.SM_CustomTypefaceSpan;

public class TypefaceSpans {

  /**
   * Gives the same result as createRegularText; both use the regular typeface.
   */
  public static SpannableString createDefaultText(Context context, String text) {
    SpannableString spannableString = new SpannableString(text);
    // SPAN_EXCLUSIVE_INCLUSIVE means text later inserted at the end takes this typeface, while
    // text inserted at the start does not.
    spannableString.setSpan(
        new SM_CustomTypefaceSpan("", getTypeface(context, "regular")), 0,
        spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    return spannableString;
  }

  public static SpannableString createRegularText(Context context, String text) {
    SpannableString spannableString = new SpannableString(text);
    spannableString.setSpan(
        new SM_CustomTypefaceSpan("", getTypeface(context, "regular")), 0,
        spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    return spannableString;
  }

  public static SpannableString createMediumText(Context context, String text) {
    SpannableString spannableString = new SpannableString(text);
    spannableString.setSpan(
        new SM_CustomTypefaceSpan("", getTypeface(context, "medium")), 0,
        spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    return spannableString;
  }

  /**
   * Any type other than medium, regular, bold, italic or light, null included, gives plain
   * sans-serif normal.
   */
  public static SpannableString createStyledText(Context context, String text, String type) {
    SpannableString spannableString = new SpannableString(text);
    spannableString
        .setSpan(new SM_CustomTypefaceSpan("", getTypeface(context, type)), 0,
            spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    return spannableString;
  }

  public static Typeface getTypeface(Context context, String type) {
    return createTypeface(context, styleCode(type));
  }

  /**
   * Comparing against the literal keeps a null type from throwing; names that match nothing stay
   * at -1.
   */
  private static int styleCode(String type) {
    int styleCode = -1;
    if ("medium".equals(type)) {
      styleCode = 1;
    } else if ("regular".equals(type)) {
      styleCode = 2;
    } else if ("bold".equals(type)) {
      styleCode = 3;
    } else if ("italic".equals(type)) {
      styleCode = 4;
    } else if ("light".equals(type)) {
      styleCode = 5;
    }
    return styleCode;
  }

  private static Typeface createTypeface(Context context, int styleCode) {
    switch (styleCode) {
      case 5: { // light
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
      }
      case 4: { // italic
        return Typeface.create("sans-serif", Typeface.ITALIC);
      }
      case 3: { // bold
        return Typeface.create("sans-serif", Typeface.BOLD);
      }
      case 2: { // regular
        return Typeface.create("sans-serif", Typeface.NORMAL);
      }
      case 1: { // medium
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
      }
      // Reached by -1 from styleCode, so unknown names render like regular.
      default: {
        return Typeface.create("sans-serif", Typeface.NORMAL);
      }
    }
  }


}
