package com.github.evtalix.mybatisplus.encrypt.util;

public final class StringUtil {

    /**
     * 倒序第n个字符串的查找并且替换
     *
     * @param original 原字符串
     * @param target 目标串
     * @param replacement 替换串
     * @param n 第n个
     * @return 替换后的字符串
     */
    public static String replaceNthOccurrenceReverse(String original, String target, String replacement, int n) {
        // Every start position is tested from the end, so overlapping matches count: in "aaa",
        // target "aa" matches at 1, then 0. If n is zero or less, the text is returned unchanged.
        int index = original.length() - 1; // 从字符串末尾开始向前遍历
        int count = 0; // 计数器，记录找到的匹配子字符串个数

        while (index >= 0) {
            if (original.startsWith(target, index)) { // 找到了目标子字符串
                count++;
                if (count == n) { // 如果找到的是第n个匹配，则执行替换操作
                    return original.substring(0, index)
                            + replacement
                            + original.substring(index + target.length());
                }
            }
            index--; // 继续向前迭代
        }
        return original; // 如果未找到第n个匹配，则返回原字符串
    }



    /**
     * 替换最后一次出现的目标字符串。
     *
     * @param text        字符全文
     * @param toReplace        目标字符
     * @param replacement 替换字符
     * @return 替换后的字符串
     */
    public static String replaceLast(String text, String toReplace, String replacement) {
        // An empty toReplace matches at text.length(), so the replacement is appended.
        int lastIndex = text.lastIndexOf(toReplace);

        if (lastIndex < 0) {
            return text;
        }

        String before = text.substring(0, lastIndex);
        String after = text.substring(lastIndex + toReplace.length());

        return before + replacement + after;
    }

}
