/*
 * Stand-in for the fingerprint module vendor's native template matcher (served by no registry):
 * the score of two templates is the share, in percent, of equal bytes, so a template matches
 * itself with 100 and templates of other lengths score 0.
 */
package com.fpreader.fpcore;

public class FPMatch {
    private static final FPMatch INSTANCE = new FPMatch();

    public static FPMatch getInstance() { return INSTANCE; }

    public int InitMatch(int mode) { return 1; }

    public int MatchTemplate(byte[] first, byte[] second) {
        if (first == null || second == null || first.length == 0 || first.length != second.length) return 0;
        int equal = 0;
        for (int i = 0; i < first.length; i++) if (first[i] == second[i]) equal++;
        return equal * 100 / first.length;
    }
}
