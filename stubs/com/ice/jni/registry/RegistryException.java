// Stand-in for the Windows registry library's com.ice.jni.registry.RegistryException (a native
// library no registry serves): a failed registry access.
package com.ice.jni.registry;

public class RegistryException extends Exception {

    public RegistryException(String message) {
        super(message);
    }

}
