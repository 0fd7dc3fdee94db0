// Stands in for an app-compat cascading popup internal: the menu one level of the cascade shows.
package menu;

public class CascadingMenuInfo {
    public MenuBuilder menu;
}
