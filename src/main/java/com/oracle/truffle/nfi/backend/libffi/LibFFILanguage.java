/*
 * Registers the internal nfi-native language, whose context is shared and may be used from any
 * thread, and offers it to NFI as the native backend. Creating a context registers an
 * NFIBackendFactory; its createBackend stores NFI's thread-local state and returns a
 * LibFFINFIBackend over this language. The language also owns the LibFFIType tables:
 * initializeTypes fills them once from the JNI library, and the getters index them by
 * NativeSimpleType ordinal.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.ContextThreadLocal;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.TruffleLanguage.ContextPolicy;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.ArgsState;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.ArrayType;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.EnvType;
import com.oracle.truffle.nfi.backend.spi.NFIBackend;
import com.oracle.truffle.nfi.backend.spi.NFIBackendFactory;
import com.oracle.truffle.nfi.backend.spi.NFIState;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

@TruffleLanguage.Registration(id = "nfi-native", name = "nfi-native", version = "0.1", characterMimeTypes = LibFFILanguage.MIME_TYPE, internal = true, services = NFIBackendFactory.class, contextPolicy = ContextPolicy.SHARED)
public final class LibFFILanguage extends TruffleLanguage<LibFFIContext> {

    static final String MIME_TYPE = "trufflenfi/native";

    private static final LanguageReference<LibFFILanguage> REFERENCE = LanguageReference.create(LibFFILanguage.class);

    // handed over by NFI when it creates the backend
    ContextThreadLocal<NFIState> nfiState;

    /**
     * Root of the ArgsState tree. Every SignatureBuilder starts here, so equal argument lists
     * reach the same state object.
     */
    final ArgsState noArgs = new ArgsState(this);

    private LibFFIType[] simpleTypes;
    private LibFFIType[] arrayTypes;
    private LibFFIType envType;

    @Override
    protected LibFFIContext createContext(Env env) {
        env.registerService(new NFIBackendFactory() {

            @Override
            public String getBackendId() {
                return "native";
            }

            @Override
            public NFIBackend createBackend(ContextThreadLocal<NFIState> state) {
                // Written on each backend creation, so a later creation replaces the state stored
                // by an earlier one.
                nfiState = state;
                return new LibFFINFIBackend(LibFFILanguage.this);
            }
        });
        return new LibFFIContext(this, env);
    }

    @Override
    protected void initializeContext(LibFFIContext context) {
        context.initialize();
    }

    @Override
    protected void disposeContext(LibFFIContext context) {
        context.dispose();
    }

    @Override
    protected boolean isThreadAccessAllowed(Thread thread, boolean singleThreaded) {
        return true;
    }

    // the types hold ffi_type pointers of the JNI library, so they are made once it is loaded
    synchronized void initializeTypes() {
        // The check runs under the lock, so repeated or concurrent calls build the tables only
        // once. simpleTypes is written last, so a caller holding the lock that sees it set also
        // sees arrayTypes and envType set.
        if (simpleTypes != null) {
            return;
        }
        NativeSimpleType[] all = NativeSimpleType.values();
        LibFFIType[] simple = new LibFFIType[all.length];
        LibFFIType[] arrays = new LibFFIType[all.length];
        // Array and env types are built over the ffi_type of POINTER.
        long pointer = LibFFIContext.getFFIType(NativeSimpleType.POINTER.ordinal());
        for (NativeSimpleType type : all) {
            long ffiType = LibFFIContext.getFFIType(type.ordinal());
            // A zero ffi_type leaves the slot null, and getSimpleType then returns null for that
            // type.
            if (ffiType != 0) {
                simple[type.ordinal()] = LibFFIType.createSimpleType(type, ffiType);
            }
            if (ArrayType.isElementType(type)) {
                arrays[type.ordinal()] = new LibFFIType(new ArrayType(type, pointer));
            }
        }
        envType = new LibFFIType(new EnvType(pointer));
        arrayTypes = arrays;
        simpleTypes = simple;
    }

    /**
     * Precondition: initializeTypes has run. Before that, the table is null and this throws
     * NullPointerException.
     */
    LibFFIType getSimpleType(NativeSimpleType type) {
        return simpleTypes[type.ordinal()];
    }

    LibFFIType getArrayType(NativeSimpleType type) {
        return arrayTypes[type.ordinal()];
    }

    LibFFIType getEnvType() {
        return envType;
    }

    static LibFFILanguage get(Node node) {
        return REFERENCE.get(node);
    }
}
