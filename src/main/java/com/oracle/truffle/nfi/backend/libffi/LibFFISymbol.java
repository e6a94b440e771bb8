package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;

// a symbol looked up in a library; it keeps the library alive
@ExportLibrary(BackendNativePointerLibrary.class)
final class LibFFISymbol extends AbstractNativePointer {

    final LibFFILibrary library;

    LibFFISymbol(LibFFILibrary library, long address) {
        super(address);
        this.library = library;
    }
}
