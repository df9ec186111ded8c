/*
 * Checks only the digit counts of a yyyy-M-d shape, so a value like 0000-99-0 also matches; null
 * gives false.
 */
package com.misanix.family.utils;

public class RegexUtil {

    /** yyyy-MM-dd */
    public static boolean regexDate(String date) {
        return date != null && date.matches("\\d{4}-\\d{1,2}-\\d{1,2}");
    }
}
