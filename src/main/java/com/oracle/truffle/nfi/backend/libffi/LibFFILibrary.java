/*
 * Represents a loaded native library by its handle and resolves symbols on member reads. Every
 * member name is reported readable, and readMember asks the current LibFFIContext to look the name
 * up in this library. An unknown name is therefore detected only by that lookup, which may throw
 * UnknownIdentifierException. getMembers always returns an empty array.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;

// a loaded library (dlopen handle); its members are its symbols
@ExportLibrary(InteropLibrary.class)
final class LibFFILibrary implements TruffleObject {

    /**
     * Fixed for the object's lifetime and handed to the context on each lookup, through this
     * object.
     */
    final long handle;

    LibFFILibrary(long handle) {
        this.handle = handle;
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
        return EmptyKeysArray.INSTANCE;
    }

    @ExportMessage
    boolean isMemberReadable(@SuppressWarnings("unused") String member) {
        return true;
    }

    @ExportMessage
    Object readMember(String symbol, @Bind Node node) throws UnknownIdentifierException {
        return LibFFIContext.get(node).lookupSymbol(this, symbol);
    }

    // the symbols of a library can't be listed
    @ExportLibrary(InteropLibrary.class)
    static final class EmptyKeysArray implements TruffleObject {

        /**
         * Stateless, so one shared instance serves every library.
         */
        static final EmptyKeysArray INSTANCE = new EmptyKeysArray();

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return 0;
        }

        @ExportMessage
        boolean isArrayElementReadable(@SuppressWarnings("unused") long index) {
            return false;
        }

        @ExportMessage
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            // Every index is out of range, because the size is zero.
            throw InvalidArrayIndexException.create(index);
        }
    }
}
