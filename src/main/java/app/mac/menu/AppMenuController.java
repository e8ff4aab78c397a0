/*
 * Connects the Mac application menu and system application events to the handlers inherited from
 * MacMenuBase. One controller is created lazily. It owns an Application and registers a listener
 * on it. The listener turns each callback into a numeric code and passes it to handleCommand,
 * handleAppEvent or handleFileEvent. The Preferences menu's enabled state is read from and written
 * to the Application directly.
 */
package app.mac.menu;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.io.File;

class AppMenuController extends MacMenuBase {

    private static AppMenuController instance;

    /**
     * Builds the controller, and so registers its listener, on the first call only; later calls
     * return the same instance.
     */
    public static AppMenuController getInstance() {
        if (instance == null)
            instance = new AppMenuController();
        return instance;
    }

    private Application application;

    private AppMenuController() {
        application = new Application();
        application.addApplicationListener(new AppEventListener(this));
    }

    public boolean isPreferencesEnabled() {
        return application.getEnabledPreferencesMenu();
    }

    public void setPreferencesEnabled(boolean value) {
        // The setter is called only when the requested state differs from the current one.
        if (value != application.getEnabledPreferencesMenu())
            application.setEnabledPreferencesMenu(value);
    }

    private static class AppEventListener extends ApplicationAdapter {

        private final AppMenuController controller;

        private AppEventListener(AppMenuController controller) {
            this.controller = controller;
        }

        public void handleAbout(ApplicationEvent event) {
            // About and Preferences go through handleCommand as codes 1 and 2; launch, reopen and
            // quit go through handleAppEvent.
            controller.handleCommand(1);
            event.setHandled(true);
        }

        public void handlePreferences(ApplicationEvent event) {
            controller.handleCommand(2);
            event.setHandled(true);
        }

        public void handleOpenApplication(ApplicationEvent event) {
            controller.handleAppEvent(3);
            event.setHandled(true);
        }

        public void handleReOpenApplication(ApplicationEvent event) {
            controller.handleAppEvent(7);
            event.setHandled(true);
        }

        // Quit is left unhandled so the application decides whether to exit.
        public void handleQuit(ApplicationEvent event) {
            controller.handleAppEvent(4);
        }

        public void handleOpenFile(ApplicationEvent event) {
            // Open and print both go through handleFileEvent with a File built from the event's
            // filename, told apart only by code 5 or 6.
            controller.handleFileEvent(5, new File(event.getFilename()));
            event.setHandled(true);
        }

        public void handlePrintFile(ApplicationEvent event) {
            controller.handleFileEvent(6, new File(event.getFilename()));
            event.setHandled(true);
        }

    }
}
