package app.mac.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the application menu controller: menu commands arrive in handleCommand, lifecycle
 * events in handleAppEvent and file events in handleFileEvent. Only the About command is acted
 * on; it is passed to the registered About listeners.
 */
public abstract class MacMenuBase {

    private final List<ActionListener> aboutListeners = new ArrayList<ActionListener>();

    /**
     * Registers a listener for the About menu item. Creates the controller on the first call,
     * which installs the application listener; call it only on macOS.
     */
    public static void addAboutListener(ActionListener listener) {
        MacMenuBase menu = AppMenuController.getInstance();
        menu.aboutListeners.add(listener);
    }

    protected void handleCommand(int command) {
        if (command == 1) {
            ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "about");
            for (ActionListener listener : aboutListeners)
                listener.actionPerformed(event);
        }
    }

    protected void handleAppEvent(int event) {
    }

    protected void handleFileEvent(int event, File file) {
    }

}
