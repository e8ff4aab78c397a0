package app.mac.menu;

/**
 * Receives the native events that an EventHandlerClosure binds to.
 */
public interface EventHandlerTarget {

    public short handleEvent(int handlerCallRef, int event, int userData);

}
