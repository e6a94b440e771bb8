package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.exception.AbstractTruffleException;

// raised by the JNI library when a library can't be loaded, with dlerror's text
final class NFIUnsatisfiedLinkError extends AbstractTruffleException {

    private static final long serialVersionUID = 1L;

    NFIUnsatisfiedLinkError(String message) {
        super(message);
    }
}
