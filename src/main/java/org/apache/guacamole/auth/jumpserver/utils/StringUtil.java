/*
 * Null-tolerant string checks: blankness through trim, which drops every character up to U+0020,
 * and equality in which two nulls match.
 */
package org.apache.guacamole.auth.jumpserver.utils;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * null、空串或只含空白字符时为 true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 两者都为 null 时相等
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
