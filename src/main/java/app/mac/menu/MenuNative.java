/*
 * Declares native functions for enabling menu commands and installing Apple event handlers, which
 * JDirect binds through the static linker.
 */
package app.mac.menu;

import com.apple.mrj.jdirect.Linker;

class MenuNative {

// Links the native methods below through JDirect.
private static  final    Object linker = new Linker( MenuNative.class );
    
/**
 * Both functions take a menu ID and a menu item ID.
 */
public static native void   EnableMenuCommand   ( int menuID,  int menuItemID); 
public static native void   DisableMenuCommand  ( int menuID,  int menuItemID); 
public static native int    AEInstallEventHandler ( 
                                        int class_, 
                                        int kind,
                                        int proc, 
                                        int useEventHandlerUPP1,                     
                                        boolean isSynchronous );
}
