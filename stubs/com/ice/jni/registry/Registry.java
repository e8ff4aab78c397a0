// Stand-in for the Windows registry library's com.ice.jni.registry.Registry (a native library no
// registry serves): the root key of the current user, with no registry behind it.
package com.ice.jni.registry;

public class Registry extends RegistryKey {

    public static final Registry HKEY_CURRENT_USER = new Registry();

}
