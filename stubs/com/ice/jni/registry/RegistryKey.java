// Stand-in for the Windows registry library's com.ice.jni.registry.RegistryKey (a native library
// no registry serves). There is no registry behind it: opening a subkey always throws
// NoSuchKeyException, so callers take their fallback.
package com.ice.jni.registry;

public class RegistryKey {

    public RegistryKey openSubKey(String subkeyName) throws NoSuchKeyException, RegistryException {
        throw new NoSuchKeyException(subkeyName);
    }

    public String getStringValue(String valueName) throws RegistryException {
        throw new RegistryException(valueName);
    }

}
