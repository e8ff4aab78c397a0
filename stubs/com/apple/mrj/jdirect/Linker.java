// Stand-in for classic Mac OS JDirect's com.apple.mrj.jdirect.Linker (part of the old Mac OS
// Java runtime, served by no registry). Links nothing.
package com.apple.mrj.jdirect;

public class Linker {

    public Linker(Class<?> nativeClass) {
    }

}
