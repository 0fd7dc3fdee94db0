// Stands in for an app-compat menu hover listener internal: the popup it listens for.
package B;

public class i_2 {
    public Object b;
}
