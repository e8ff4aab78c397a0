// Stand-in for the Windows registry library's com.ice.jni.registry.NoSuchKeyException (a native
// library no registry serves): the key asked for is not there.
package com.ice.jni.registry;

public class NoSuchKeyException extends RegistryException {

    public NoSuchKeyException(String message) {
        super(message);
    }

}
