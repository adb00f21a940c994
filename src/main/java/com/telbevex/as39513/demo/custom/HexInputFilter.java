package com.telbevex.as39513.demo.custom;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only hex digits through; any other typed or pasted character is dropped.
 */
public class HexInputFilter implements InputFilter {
    private static final String HEX_DIGITS = "0123456789abcdefABCDEF";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder hex = new StringBuilder();
        // Only the inserted range start..end is checked; text already in dest is never touched.
        for (int i = start; i < end; i++) {
            // Both cases pass, so "aF" and "AF" are both kept.
            if (HEX_DIGITS.indexOf(source.charAt(i)) >= 0) {
                hex.append(source.charAt(i));
            }
        }
        // null keeps the input unchanged when nothing had to be dropped
        return hex.length() == end - start ? null : hex;
    }
}
