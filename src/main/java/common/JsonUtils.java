package common;

import java.util.Iterator;

/** Error for an element that has no handler. */
public class JsonUtils {
    public static RuntimeException errorFor(Iterator iterator) {
        return new IllegalStateException("Unhandled element: " + iterator.next());
    }
}
