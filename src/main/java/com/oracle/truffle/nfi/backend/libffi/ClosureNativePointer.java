package com.oracle.truffle.nfi.backend.libffi;

// the code address of a closure that C can call; the closure is freed when this is unreachable
final class ClosureNativePointer extends AbstractNativePointer {

    ClosureNativePointer(long code) {
        super(code);
    }
}
