/*
 * Passes host lambdas as ProxyExecutable wherever a signature has a function-typed parameter, so
 * native code calls back into Java while the outer execute is still running. It covers qsort's
 * comparator, strings and objects in both directions, an exception thrown in a callback, and a
 * long double callback.
 */
package com.oracle.truffle.nfi.backend.libffi.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.junit.Test;

// closures that C calls
public class ClosureTest extends NFITest {

    @Test
    public void qsortCallsAManagedComparator() {
        Value readInt = function(testLibrary, "test_read_int", "(pointer):sint32");
        int[] array = {5, -2, 9, 0};
        // The comparator receives element pointers, and test_read_int reads the sint32 behind each
        // one. Integer.compare avoids the overflow a subtraction could cause.
        ProxyExecutable compare = args -> Integer.compare(readInt.execute(args[0]).asInt(), readInt.execute(args[1]).asInt());
        // Passing the array as [sint32] lets qsort reorder the Java array in place, with 4-byte
        // elements.
        function(libc, "qsort", "([sint32], uint64, uint64, (pointer, pointer):sint32):void").execute(array, array.length, Integer.BYTES, compare);
        assertArrayEquals(new int[]{-2, 0, 5, 9}, array);
    }

    @Test
    public void stringsAndObjectsAreConverted() {
        ProxyExecutable length = args -> args[0].asString().length();
        // "hello" reaches the callback as a string, so its length is 5.
        assertEquals(5, function(testLibrary, "test_call_string", "((string):sint32, string):sint32").execute(length, "hello").asInt());
        ProxyExecutable string = args -> "abcdef";
        // The callback's Java string becomes a native string whose C length is 6.
        assertEquals(6, function(testLibrary, "test_strlen_of_callback", "(():string):sint32").execute(string).asInt());
        Object object = new Object();
        ProxyExecutable identity = args -> args[0];
        // The object passes through native code and the callback and must come back as the
        // identical host object.
        assertSame(object, function(testLibrary, "test_call_object", "((object):object, object):object").execute(identity, object).asHostObject());
    }

    @Test
    public void closureExceptionIsRaisedAfterTheCall() {
        ProxyExecutable failing = args -> {
            throw new IllegalStateException("closure failed");
        };
        try {
            // The callback's exception surfaces from the outer call as a PolyglotException
            // carrying its original message.
            function(testLibrary, "test_call_int", "((sint32, sint32):sint32, sint32, sint32):sint32").execute(failing, 1, 2);
            fail("no exception");
        } catch (PolyglotException e) {
            assertEquals("closure failed", e.getMessage());
        }
    }

    @Test
    public void longDoubleCallback() {
        ProxyExecutable plusOne = args -> args[0].asDouble() + 1;
        // Long double serves as the callback's parameter and result type as well as the outer one.
        String signature = "((" + LONG_DOUBLE + "):" + LONG_DOUBLE + ", " + LONG_DOUBLE + "):" + LONG_DOUBLE;
        assertEquals(7.0, function(testLibrary, "test_ld_call", signature).execute(plusOne, 2.5).asDouble(), 0);
    }
}
