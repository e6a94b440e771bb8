/*
 * Exposes a symbol's address through BackendNativePointerLibrary: isPointer is always true, and
 * asPointer returns the address given at construction.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;

// a symbol looked up in a library; it keeps the library alive
@ExportLibrary(BackendNativePointerLibrary.class)
final class LibFFISymbol extends AbstractNativePointer {

    /**
     * Nothing in this class reads it. The reference ties the library's reachability to the
     * symbol's.
     */
    final LibFFILibrary library;

    LibFFISymbol(LibFFILibrary library, long address) {
        super(address);
        this.library = library;
    }

    @Override
    @ExportMessage(library = BackendNativePointerLibrary.class)
    boolean isPointer() {
        return true;
    }

    @Override
    @ExportMessage(library = BackendNativePointerLibrary.class)
    long asPointer() {
        return nativePointer;
    }
}
