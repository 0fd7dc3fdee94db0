package callback;

/** Built and dropped by its callers. */
public class FragmentCallback {
    public FragmentCallback(int kind, Object owner) {
    }
}
