// Small working replacement of the maker's search dialog library (com.agylia.searchDialogLib),
// written from the app's callers: not the original library. Highlights the part of a text that
// matches a search.
package com.agylia.searchDialogLib;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class StringsHelper {

    private StringsHelper() {
    }

    /**
     * The text with its longest common substring with the query (ignoring case) drawn in the
     * colour; the text as it is when nothing is in common. A null text gives "".
     */
    public static SpannableString highlightLCS(String text, String query, int color) {
        SpannableString result = new SpannableString(text != null ? text : "");
        if (text == null || query == null) {
            return result;
        }
        String a = text.toLowerCase();
        String b = query.toLowerCase();
        if (a.length() != text.length()) {
            // Lower-casing changed the length (rare letters): compare as written.
            a = text;
            b = query;
        }
        // lengths[j] = length of the common substring ending at a[i - 1] and b[j - 1].
        int[] lengths = new int[b.length() + 1];
        int bestLength = 0;
        int bestEnd = 0;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = b.length(); j >= 1; j--) {
                lengths[j] = a.charAt(i - 1) == b.charAt(j - 1) ? lengths[j - 1] + 1 : 0;
                if (lengths[j] > bestLength) {
                    bestLength = lengths[j];
                    bestEnd = i;
                }
            }
        }
        if (bestLength > 0) {
            result.setSpan(new ForegroundColorSpan(color), bestEnd - bestLength, bestEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
