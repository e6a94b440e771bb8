/*
 * Checks how reference-like NFI types convert. string goes out as UTF-8 and comes back as a string
 * or null, array types share Java primitive arrays with native code, pointer values stay native
 * pointers, and object and nullable carry host objects or null. The strdup and malloc memory is
 * freed with libc free inside the test that allocates it.
 */
package com.oracle.truffle.nfi.backend.libffi.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.graalvm.polyglot.Value;
import org.junit.Test;

// strings, arrays, pointers, nullable and object values
public class ObjectsTest extends NFITest {

    @Test
    public void stringsGoAsUTF8AndComeBackAsStrings() {
        // é takes two bytes in UTF-8, so five characters give strlen 6.
        assertEquals(6, function(libc, "strlen", "(string):uint64").execute("héllo").asInt());
        Value copy = function(libc, "strdup", "(string):string").execute("héllo");
        assertTrue(copy.isString());
        assertEquals("héllo", copy.asString());
        // getenv's NULL for an unset variable comes back as a null value, not an empty string.
        assertTrue(function(libc, "getenv", "(string):string").execute("NO_SUCH_VARIABLE_FOR_NFI").isNull());
    }

    @Test
    public void stringTakesPointersAndNull() {
        // A pointer result keeps the native address, so it can be passed to a string parameter and
        // later freed.
        Value pointer = function(libc, "strdup", "(string):pointer").execute("xyz");
        assertEquals(3, function(libc, "strlen", "(string):uint64").execute(pointer).asInt());
        // The cast passes one null argument instead of a null varargs array.
        assertEquals(1, function(testLibrary, "test_is_null", "(string):sint32").execute((Object) null).asInt());
        function(libc, "free", "(pointer):void").execute(pointer);
    }

    @Test(expected = IllegalArgumentException.class)
    public void stringRefusesNumbers() {
        function(libc, "strlen", "(string):uint64").execute(42);
    }

    @Test
    public void arraysSeeNativeWrites() {
        int[] ints = {1, 2, 3};
        function(testLibrary, "test_add_int", "([sint32], sint32, sint32):void").execute(ints, 3, 10);
        // test_add_int's writes show in the Java array: each of the 3 elements gains 10.
        assertArrayEquals(new int[]{11, 12, 13}, ints);
        byte[] bytes = new byte[4];
        // memset's returned pointer is ignored; only the bytes it wrote matter.
        function(libc, "memset", "([uint8], sint32, uint64):pointer").execute(bytes, 7, 4);
        assertArrayEquals(new byte[]{7, 7, 7, 7}, bytes);
        // 1.5 + 2.5 = 4.0 exactly, so delta 0 holds.
        assertEquals(4.0, function(testLibrary, "test_sum_double", "([double], sint32):double").execute(new double[]{1.5, 2.5}, 2).asDouble(), 0);
    }

    @Test
    public void arrayTakesPointersAndNull() {
        Value isNull = function(testLibrary, "test_is_null", "([sint32]):sint32");
        assertEquals(1, isNull.execute((Object) null).asInt());
        // A native pointer, here strlen's address, is accepted for an array parameter and arrives
        // non-null.
        assertEquals(0, isNull.execute(libc.getMember("strlen")).asInt());
    }

    @Test
    public void arrayRefusesOtherObjects() {
        Value isNull = function(testLibrary, "test_is_null", "([sint32]):sint32");
        // A string and a byte array of the wrong element type are both refused for [sint32].
        for (Object wrong : new Object[]{"abc", new byte[1]}) {
            try {
                isNull.execute(wrong);
                fail("accepted " + wrong);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }

    @Test
    public void pointersAreNativePointers() {
        Value pointer = function(libc, "malloc", "(uint64):pointer").execute(16);
        assertTrue(pointer.isNativePointer());
        assertFalse(pointer.isNull());
        // The pointer goes out and comes back with the same address.
        assertEquals(pointer.asNativePointer(), function(testLibrary, "test_identity", "(pointer):pointer").execute(pointer).asNativePointer());
        // A null argument for pointer comes back as a null value.
        assertTrue(function(testLibrary, "test_identity", "(pointer):pointer").execute((Object) null).isNull());
        function(libc, "free", "(pointer):void").execute(pointer);
    }

    @Test
    public void objectsComeBackAsTheSameObject() {
        Object object = new Object();
        assertSame(object, function(testLibrary, "test_identity", "(object):object").execute(object).asHostObject());
        Value isNull = function(testLibrary, "test_is_null", "(nullable):sint32");
        // nullable accepts null as well as a host object.
        assertEquals(1, isNull.execute((Object) null).asInt());
        assertEquals(0, isNull.execute(object).asInt());
    }
}
