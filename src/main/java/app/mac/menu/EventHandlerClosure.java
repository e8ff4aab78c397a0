/*
 * Wraps an EventHandlerTarget's handleEvent, taking three ints and returning a short, as a native
 * callback.
 */
package app.mac.menu;

import com.apple.mrj.jdirect.MethodClosureUPP;

class EventHandlerClosure extends MethodClosureUPP {

    public EventHandlerClosure(EventHandlerTarget eventHandlerTarget) {
        super(eventHandlerTarget, "handleEvent", "(III)S", 4064);
    }

}
