/*
 * Wraps a raw native address so that BackendNativePointerLibrary sees it as a pointer. asPointer
 * returns the address unchanged.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;

@ExportLibrary(BackendNativePointerLibrary.class)
final class NativePointer extends AbstractNativePointer {

    /**
     * A shared instance for address 0, whose asPointer yields 0. The closure argument nodes return
     * it for a null string or object argument.
     */
    static final NativePointer NULL = new NativePointer(0);

    NativePointer(long nativePointer) {
        super(nativePointer);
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
