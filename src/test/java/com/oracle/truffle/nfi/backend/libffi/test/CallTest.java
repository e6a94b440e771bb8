/*
 * Calls native functions bound by NFITest.function and checks how values convert. It covers
 * integer widths and signs, float and double results, void as null, errors for a wrong argument
 * count or type, varargs, the platform's long double and the env parameter. Functions named test_
 * come from the library named by the nfitest.library property; the rest come from libc and libm.
 */
package com.oracle.truffle.nfi.backend.libffi.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.junit.Test;

// calls with primitive types, varargs, long double and env
public class CallTest extends NFITest {

    @Test
    public void primitiveArgumentsKeepSignAndWidth() {
        Value mixed = function(testLibrary, "test_mixed", "(sint8, uint8, sint16, uint16, sint32, uint32, sint64, uint64):sint64");
        // Each signed argument is -1 and each unsigned one is its type's maximum (uint64 gets 1).
        // The expected sum, 4295033082, holds only if every value keeps its sign and width.
        assertEquals(-1 + 255 - 1 + 65535 - 1 + 4294967295L - 1 + 1, mixed.execute(-1, 255, -1, 65535, -1, 4294967295L, -1, 1).asLong());
    }

    @Test
    public void primitiveReturnsAreExact() {
        // Results such as 200, 60000 and 4000000000 lie outside the matching signed range, so they
        // must come back unsigned.
        assertEquals(-100, function(testLibrary, "test_ret_sint8", "():sint8").execute().asInt());
        assertEquals(200, function(testLibrary, "test_ret_uint8", "():uint8").execute().asInt());
        assertEquals(-30000, function(testLibrary, "test_ret_sint16", "():sint16").execute().asInt());
        assertEquals(60000, function(testLibrary, "test_ret_uint16", "():uint16").execute().asInt());
        assertEquals(4000000000L, function(testLibrary, "test_ret_uint32", "():uint32").execute().asLong());
        Value libm = load("\"libm.so.6\"");
        // nextafterf(1, 2) is the float just above 1; delta 0 means any loss of precision fails.
        assertEquals(Math.nextUp(1.0f), function(libm, "nextafterf", "(float, float):float").execute(1, 2).asFloat(), 0);
        assertEquals(Math.cos(0.5), function(libm, "cos", "(double):double").execute(0.5).asDouble(), 0);
        // A void result comes back as a null value.
        assertTrue(function(libc, "srand", "(uint32):void").execute(1).isNull());
    }

    @Test
    public void wrongArgumentCountIsRefused() {
        Value labs = function(libc, "labs", "(sint64):sint64");
        // Both zero and two arguments miss the signature's single parameter.
        for (Object[] args : new Object[][]{{}, {1, 2}}) {
            try {
                labs.execute(args);
                fail("called with " + args.length + " arguments");
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Expected 1 argument"));
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void nonNumberIsRefused() {
        function(libc, "labs", "(sint64):sint64").execute("seven");
    }

    @Test
    public void varargsArePromoted() {
        byte[] buffer = new byte[64];
        // Types after "..." describe the variadic arguments, and the buffer goes as an sint8 array
        // that snprintf writes in place.
        Value snprintf = function(libc, "snprintf", "([sint8], uint64, string, ...sint32, float, sint8, string, uint8, uint16):sint32");
        // C promotes a variadic float to double, so %.2f reads 1.5f as 1.50. The result is the 24
        // characters written, without the terminator, and it serves as the string length.
        int length = snprintf.execute(buffer, buffer.length, "%d %.2f %d %s %u %u", 42, 1.5f, -3, "abc", 200, 60000).asInt();
        assertEquals("42 1.50 -3 abc 200 60000", new String(buffer, 0, length, StandardCharsets.UTF_8));
    }

    @Test
    public void longDoubleIsExact() {
        Value add = function(testLibrary, "test_ld_add", "(" + LONG_DOUBLE + ", " + LONG_DOUBLE + "):" + LONG_DOUBLE);
        // 1.5 + 2.25 = 3.75 is exact in binary, so delta 0 holds.
        assertEquals(3.75, add.execute(1.5, 2.25).asDouble(), 0);
    }

    @Test
    public void otherLongDoubleIsRefused() {
        try {
            // The other platform's long double must fail at bind time, before any call is made.
            function(testLibrary, "test_ld_add", "(" + OTHER_LONG_DOUBLE + "):" + OTHER_LONG_DOUBLE);
            fail(OTHER_LONG_DOUBLE + " accepted");
        } catch (PolyglotException e) {
            // The whole message is the type name in upper case.
            assertEquals(OTHER_LONG_DOUBLE.toUpperCase(), e.getMessage());
        }
    }

    @Test
    public void envIsUsable() {
        // NFI fills the env parameter, so execute receives only the two objects.
        Value sameObject = function(testLibrary, "test_env_same", "(env, object, object):sint32");
        Value object = context.asValue(new Object());
        assertEquals(1, sameObject.execute(object, object).asInt());
        // A different host object gives 0, where the same one gave 1.
        assertEquals(0, sameObject.execute(object, new Object()).asInt());
    }
}
