/*
 * Keeps one Context per test class, built before its tests and closed after them, with libc and
 * the nfitest.library library loaded into it. eval, load and function send NFI source through
 * NFITestLanguage and bind signatures to symbols.
 */
package com.oracle.truffle.nfi.backend.libffi.test;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.junit.AfterClass;
import org.junit.BeforeClass;

// a Context with native access, shared by the tests of a class, and NFI source through NFITestLanguage
public abstract class NFITest {

    static final String TEST_LIBRARY = System.getProperty("nfitest.library");
    // the platform's long double
    static final String LONG_DOUBLE = "aarch64".equals(System.getProperty("os.arch")) ? "fp128" : "fp80";
    /**
     * The long double type this platform does not use, kept for the refusal test.
     */
    static final String OTHER_LONG_DOUBLE = "fp128".equals(LONG_DOUBLE) ? "fp80" : "fp128";

    static Context context;
    static Value libc;
    static Value testLibrary;

    @BeforeClass
    public static void createContext() {
        // allowAllAccess lets host objects and lambdas reach native code as object arguments and
        // callbacks.
        context = Context.newBuilder().allowNativeAccess(true).allowAllAccess(true).build();
        libc = load("\"libc.so.6\"");
        testLibrary = load("\"" + TEST_LIBRARY + "\"");
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    static Value eval(String source) {
        return context.eval(NFITestLanguage.ID, source);
    }

    static Value load(String library) {
        return eval("load " + library);
    }

    static Value function(Value library, String name, String signature) {
        // Evaluating the signature yields an object whose bind member takes the symbol and returns
        // an executable function.
        return eval(signature).invokeMember("bind", library.getMember(name));
    }
}
