/*
 * Wraps a raw native address as an interop object. It reports itself as a pointer whose value is
 * the stored long, as null exactly when that value is zero, and as belonging to LibFFILanguage.
 * Subclasses only supply the address through the constructor, and every exported message reads
 * that one final field.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

// a native address: returned pointers, symbols and closures
@ExportLibrary(InteropLibrary.class)
abstract class AbstractNativePointer implements TruffleObject {

    /**
     * Fixed after construction, so isNull, asPointer and the display string always agree for the
     * object's lifetime.
     */
    final long nativePointer;

    AbstractNativePointer(long nativePointer) {
        this.nativePointer = nativePointer;
    }

    @ExportMessage
    boolean isPointer() {
        return true;
    }

    @ExportMessage
    long asPointer() {
        return nativePointer;
    }

    @ExportMessage
    boolean isNull() {
        return nativePointer == 0;
    }

    @ExportMessage
    boolean hasLanguage() {
        return true;
    }

    @ExportMessage
    Class<? extends TruffleLanguage<?>> getLanguage() {
        return LibFFILanguage.class;
    }

    @ExportMessage
    @TruffleBoundary
    Object toDisplayString(@SuppressWarnings("unused") boolean allowSideEffects) {
        // For example, address 255 displays as NativePointer(0xff); Long.toHexString prints a
        // negative address as its full 16-digit two's-complement form.
        return "NativePointer(0x" + Long.toHexString(nativePointer) + ")";
    }
}
