// Stands in for an app-compat cascading popup internal: whether menus close at once, without animation.
package menu;

public class f {
    public boolean z;
}
