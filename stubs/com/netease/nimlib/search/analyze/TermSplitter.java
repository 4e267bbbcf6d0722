package com.netease.nimlib.search.analyze;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the host messaging SDK's TermSplitter: splits text into runs of CJK characters and
 * runs of letters or digits; everything else separates them.
 */
public final class TermSplitter {

    public static final class Holder {
        public static final TermSplitter INSTANCE = new TermSplitter();
    }

    private static final int OTHER = 0;
    private static final int CJK = 1;
    private static final int WORD = 2;

    /**
     * The tokens of a keyword, lower-cased: true for a CJK run (matched as a phrase), false for a
     * run of letters or digits (matched as a prefix).
     */
    public List<Pair<String, Boolean>> split(String keyword) {
        return runs(keyword, true);
    }

    /**
     * The terms to index: one per CJK character, one per run of letters or digits.
     */
    public ArrayList<String> split(String text, boolean lowerCase) {
        ArrayList<String> terms = new ArrayList<>();
        for (Pair<String, Boolean> run : runs(text, lowerCase)) {
            if (run.second) {
                for (char c : run.first.toCharArray()) {
                    terms.add(String.valueOf(c));
                }
            } else {
                terms.add(run.first);
            }
        }
        return terms;
    }

    private static List<Pair<String, Boolean>> runs(String text, boolean lowerCase) {
        String source = lowerCase ? text.toLowerCase(Locale.ROOT) : text;
        List<Pair<String, Boolean>> runs = new ArrayList<>();
        int start = 0;
        while (start < source.length()) {
            int kind = kind(source.charAt(start));
            int end = start + 1;
            while (end < source.length() && kind(source.charAt(end)) == kind) {
                end++;
            }
            if (kind != OTHER) {
                runs.add(new Pair<>(source.substring(start, end), kind == CJK));
            }
            start = end;
        }
        return runs;
    }

    private static int kind(char c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
            return CJK;
        }
        return Character.isLetterOrDigit(c) ? WORD : OTHER;
    }
}
