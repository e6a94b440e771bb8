/*
 * Serves NFI's backend messages from the LibFFILanguage it was created for. parse does not load
 * anything itself; it returns a call target whose root node loads the described library through
 * the current context each time it runs. The type getters index the language's tables, and
 * createSignatureBuilder starts every builder from the language's shared empty ArgsState.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.SignatureBuilder;
import com.oracle.truffle.nfi.backend.spi.NFIBackend;
import com.oracle.truffle.nfi.backend.spi.NFIBackendLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeLibraryDescriptor;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

// the backend NFI gets from NFIBackendFactory.createBackend
@ExportLibrary(NFIBackendLibrary.class)
final class LibFFINFIBackend implements NFIBackend {

    final LibFFILanguage language;

    LibFFINFIBackend(LibFFILanguage language) {
        this.language = language;
    }

    @Override
    public CallTarget parse(NativeLibraryDescriptor descriptor) {
        return new LoadLibraryNode(language, descriptor).getCallTarget();
    }

    // null for a type this platform does not have
    @ExportMessage
    Object getSimpleType(NativeSimpleType type) {
        // Relies on initializeTypes having filled the language's tables, and returns null for a
        // type this platform lacks.
        return language.getSimpleType(type);
    }

    @ExportMessage
    Object getArrayType(NativeSimpleType type) {
        return language.getArrayType(type);
    }

    @ExportMessage
    Object getEnvType() {
        return language.getEnvType();
    }

    @ExportMessage
    Object createSignatureBuilder() {
        // Each builder is new, but all of them start at the same root state, so equal signatures
        // built later meet at the same ArgsState.
        return new SignatureBuilder(language.noArgs);
    }

    static final class LoadLibraryNode extends RootNode {

        private final NativeLibraryDescriptor descriptor;

        LoadLibraryNode(LibFFILanguage language, NativeLibraryDescriptor descriptor) {
            super(language);
            this.descriptor = descriptor;
        }

        @Override
        public Object execute(VirtualFrame frame) {
            // The node keeps no result, so each execution asks the context to load again.
            return loadLibrary();
        }

        /**
         * Behind a boundary, because loading goes through the context and into native code rather
         * than compiled code.
         */
        @TruffleBoundary
        private Object loadLibrary() {
            return LibFFIContext.get(this).loadLibrary(descriptor);
        }
    }
}
