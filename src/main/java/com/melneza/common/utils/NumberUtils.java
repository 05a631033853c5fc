/*
 * Rewrites Arabic digit runs as simplified Chinese number text through NumberText, leaving the
 * input unchanged whenever conversion fails.
 */
package com.melneza.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtils {

    private static NumberText nt = NumberText.getInstance(NumberText.Lang.ChineseSimplified);

    private static Pattern NUM_PATT = Pattern.compile("(\\d+)");

    public static String toChinese(String number) {
        try {
            return nt.getText(number);
        } catch (Exception e) {
        }
        return number;
    }

    public static String toChineseFromMixed(String mixedText) {
        // Only the first run of ASCII digits is replaced; in the sample below only 09 matches,
        // since full-width digits are not matched by \d.
        Matcher matcher = NUM_PATT.matcher(mixedText);
        if (matcher.find()) {
            String number = matcher.group(1);
            return matcher.replaceFirst(toChinese(number));
        }
        return mixedText;
    }

    public static void main(String[] args) {
        System.out.println(toChineseFromMixed("第二章 二 ００ 09"));
    }

}
