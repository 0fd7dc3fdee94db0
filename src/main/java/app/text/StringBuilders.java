/*
 * Static helpers that concatenate strings or start a StringBuilder; none of them keeps state.
 */
package app.text;

/** String building helpers. */
public class StringBuilders {
    public static StringBuilder startWith(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder joinWith(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static String appendPair(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String join(String first, String second) {
        return first + second;
    }

    /**
     * The index goes after the prefix despite the argument order, e.g. withIndex(3, "area_") gives
     * "area_3".
     */
    public static String withIndex(int index, String prefix) {
        return prefix + index;
    }
}
