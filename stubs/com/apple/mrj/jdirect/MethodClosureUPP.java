// Stand-in for classic Mac OS JDirect's com.apple.mrj.jdirect.MethodClosureUPP (part of the old
// Mac OS Java runtime, served by no registry). Binds nothing.
package com.apple.mrj.jdirect;

public class MethodClosureUPP {

    public MethodClosureUPP(Object target, String methodName, String signature, int procInfo) {
    }

}
