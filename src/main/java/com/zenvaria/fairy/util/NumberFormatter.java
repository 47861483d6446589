/*
 * Turns a count into display text: below 10000 it shows the plain number, and from 10000 upward it
 * shows the whole number of ten-thousands followed by 万+. Zero and negative counts give an empty
 * string.
 */
package com.zenvaria.fairy.util;

import java.math.BigDecimal;

/**
 * 将数量格式化为显示文本，达到一万时以“万+”表示。
 */
public class NumberFormatter {

    public static String formatCount(final int votes) {
        String votesStr = "";

        if (votes > 0) {
            if (votes < 10000) {
                votesStr = "" + votes;
            } else {
                // For example, 12345 / 10000 = 1.2345, which is truncated to 1.2 and then to int
                // 1, giving "1万+"; 99999 gives "9万+".
                BigDecimal bdc =
                        new BigDecimal(((double) votes) / 10000).setScale(1,
                                BigDecimal.ROUND_DOWN);
                votesStr = bdc.intValue() + "万+";
            }
        }

        return votesStr;
    }

    /**
     * Applies the same rules to a numeric string. A non-numeric or null string makes parseInt
     * throw, and the method returns null rather than "".
     */
    public static String formatCountString(final String votesStr) {
        try {
            String text = "";
            int votes = Integer.parseInt(votesStr);

            if (votes > 0) {
                if (votes < 10000) {
                    text = "" + votes;
                } else {
                    BigDecimal bdc = new BigDecimal(((double) votes) / 10000).setScale(1,
                            BigDecimal.ROUND_DOWN);
                    text = bdc.intValue() + "万+";
                }
            }

            return text;
        } catch (Throwable t) {
            return null;
        }
    }
}
