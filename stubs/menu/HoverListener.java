// Stands in for an app-compat menu hover listener internal: the popup it listens for.
package menu;

public class HoverListener {
    public CascadingPopup popup;
}
