// Stands in for an app-compat cascading popup internal: the menu one level of the cascade shows.
package menu;

public class e_2 {
    public l_2 b;
}
