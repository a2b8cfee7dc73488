/*
 * Reports a FIPS mode level based on whether the module configuration loads. It also tells whether
 * the current call chain passes through the JCE jar signature check, by scanning stack frames for
 * one class and method pair.
 */
package com.rsa.cryptoj.signature;

public class FipsCallerCheck
{
    public static final int LEVEL_NONE  = 0;
    public static final int LEVEL_ONE   = 1;
    public static final int LEVEL_TWO   = 2;
    public static final int LEVEL_THREE = 3;

    public static int getFipsModeLevel()
    {
        return FipsModule.isModuleLoaded() ? LEVEL_TWO : LEVEL_NONE;
    }

    private static boolean stackContains(String className, String methodName)
    {
        // A fresh Throwable captures the current thread's stack, including this method's own
        // frame; a frame matches only when both its class name and its method name are equal to
        // the ones given.
        StackTraceElement[] stackEls = new Throwable().getStackTrace();

        for (int i = 0; i < stackEls.length; i++) {
            if (className.equals(stackEls[i].getClassName()) && methodName.equals(stackEls[i].getMethodName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isCalledFromJceVerifier()
    {
        String className;
        String methodName;

        // Short class names take priority: when they are reported, the javax.crypto.b pair is
        // searched even if a JarVerifier exists.
        if (ByteArrays.hasJarVerifier() && !ByteArrays.hasShortJceClassNames()) {
            className = "javax.crypto.JarVerifier";
            methodName = "testSignatures";

        } else if (ByteArrays.hasShortJceClassNames()) {
            className = "javax.crypto.b";
            methodName = "c";

        } else {
            className = "javax.crypto.SunJCE_b";
            methodName = "c";
        }

        return stackContains(className, methodName);
    }
}
