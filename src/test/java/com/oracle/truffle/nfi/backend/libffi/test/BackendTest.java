/*
 * Runs the NFI backend end to end through the nfitest language. It checks Example's printed
 * output, a fresh start in separate contexts, loading libc with dlopen flags or through "default",
 * an error that names a missing library, and symbols exposed as non-zero native pointers. All
 * tests but backendStartsWithEachContext use the shared context, libc and helpers of NFITest.
 */
package com.oracle.truffle.nfi.backend.libffi.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.junit.Test;

// the example, the backend's start, loading libraries, looking up symbols
public class BackendTest extends NFITest {

    @Test
    public void exampleCallsTheFunction() {
        // Kept so the finally block can put stdout back even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes println reach the buffer before the assertion reads it.
        System.setOut(new PrintStream(printed, true));
        try {
            // Example parses "-7" as a Long, and labs(-7) prints 7.
            Example.main(new String[]{"libc.so.6", "labs", "(sint64):sint64", "-7"});
        } finally {
            System.setOut(out);
        }
        assertEquals("7", printed.toString().trim());
    }

    @Test
    public void backendStartsWithEachContext() {
        // Each round builds a new context and closes it at the end of the try, so the second round
        // needs the backend to start again.
        for (int i = 0; i < 2; i++) {
            try (Context other = Context.newBuilder().allowNativeAccess(true).build()) {
                Value lib = other.eval(NFITestLanguage.ID, "load \"libc.so.6\"");
                Value labs = other.eval(NFITestLanguage.ID, "(sint64):sint64").invokeMember("bind", lib.getMember("labs"));
                assertEquals(5L, labs.execute(-5).asLong());
            }
        }
    }

    @Test
    public void loadsWithFlagsAndDefault() {
        // The source doubles as the assertion message, so a failure names the load form;
        // strlen("abc") must be 3 for every form.
        for (String source : new String[]{"load (RTLD_NOW) \"libc.so.6\"", "load (RTLD_LAZY | RTLD_GLOBAL) \"libc.so.6\"", "load (RTLD_LOCAL) \"libc.so.6\"", "default"}) {
            assertEquals(source, 3L, function(eval(source), "strlen", "(string):uint64").execute("abc").asLong());
        }
    }

    @Test
    public void missingLibraryIsNamed() {
        try {
            load("\"/no/such/libmissing.so\"");
        } catch (PolyglotException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/no/such/libmissing.so"));
            assertTrue(e.isGuestException());
            return;
        }
        // Reached only if load returned instead of throwing.
        throw new AssertionError("loaded a missing library");
    }

    @Test
    public void symbolIsAPointer() {
        Value strlen = libc.getMember("strlen");
        assertTrue(strlen.isNativePointer());
        assertNotEquals(0L, strlen.asNativePointer());
        // Symbols resolve by name, yet the library lists no member keys.
        assertTrue(libc.getMemberKeys().isEmpty());
    }

    @Test
    public void missingSymbolIsUnknown() {
        // An unknown symbol gives null rather than an exception.
        assertNull(libc.getMember("no_such_symbol_in_libc"));
    }
}
