package common.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** String building for selections and names, and row inflation, shared by the lists. */
public class SqlClauseHelper {

    /** Appends prefix and value, e.g. ("duration > ", 30) gives "duration > 30". */
    public static void append(String prefix, int value, StringBuilder sb) {
        sb.append(prefix).append(value);
    }

    /** prefix followed by value, as a new string. */
    public static String appendInt(String prefix, int value) {
        return prefix + value;
    }

    /** A builder that starts with start. */
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /** A builder holding text and then separator, for the part that follows. */
    public static StringBuilder withSeparator(String text, String separator) {
        return new StringBuilder(text).append(separator);
    }

    public static String concat(String first, String separator, String second) {
        return first + separator + second;
    }

    public static View inflate(ViewGroup context, int layout, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(context.getContext()).inflate(layout, root, attachToRoot);
    }
}
