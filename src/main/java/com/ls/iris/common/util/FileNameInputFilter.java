/*
 * Input filter for edit fields. As text is typed or pasted, it drops path separators, wildcards,
 * quotes, angle brackets and line breaks, which can't appear in file names.
 */
package com.ls.iris.common.util;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public final class FileNameInputFilter implements InputFilter {

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

    CharSequence result = null;
    // An empty source, such as a deletion, and text with nothing to strip both return null, which
    // keeps the edit unchanged.
    if (source.length() != 0) {
      final String inputString = source.subSequence(start, end).toString();
      // strip characters that are not allowed in file names
      String inputStringFiltered = inputString.replaceAll("\\\\|/|:|\\*|\\?|\"|<|>|\r|\n", "");
      // Example: typing a/b:c inserts abc.
      if (!inputString.equals(inputStringFiltered)) {
        // Spans of styled input are copied onto the filtered text.
        if (source instanceof Spanned) {
          SpannableString sp = new SpannableString(inputStringFiltered);
          TextUtils.copySpansFrom((Spanned) source, start, sp.length(), null, sp, 0);
          result = sp;
        } else {
          result = inputStringFiltered;
        }
      }
    }
    return result;
  }
}
