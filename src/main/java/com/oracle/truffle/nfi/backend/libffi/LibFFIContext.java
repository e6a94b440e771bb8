/*
 * Holds one context's native state for the libffi backend and declares the native methods of the
 * JNI library. initialize loads the JNI library once per JVM, creates the native context handle
 * that createClosure later passes to allocateClosure, and then lets the language set up its types.
 * loadLibrary records each opened library so that dispose can free every one of them before
 * releasing the native context. Closures are not freed by dispose: a Cleaner frees each one when
 * its ClosureNativePointer becomes unreachable.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.TruffleLanguage.Env;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.CachedSignatureInfo;
import com.oracle.truffle.nfi.backend.spi.types.NativeLibraryDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Cleaner;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class LibFFIContext {

    /**
     * get(Node) resolves the current LibFFILanguage context through this reference.
     */
    private static final ContextReference<LibFFIContext> REFERENCE = ContextReference.create(LibFFILanguage.class);

    private static final String NATIVE_LIBRARY = "/META-INF/native/libtrufflenfi.so";

    // dlopen flags as the JNI library reads them
    private static final int RTLD_LAZY = 1;
    private static final int RTLD_NOW = 2;
    private static final int RTLD_GLOBAL = 4;
    private static final int RTLD_LOCAL = 8;

    /**
     * Guarded by the class lock of loadNativeLibrary. It is set only after System.load returns, so
     * a failed load is tried again by the next initialize.
     */
    private static boolean nativeLibraryLoaded;
    /**
     * A single Cleaner, shared by every context in the JVM, runs freeClosure for closures whose
     * pointer object has been collected.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    final LibFFILanguage language;
    final Env env;
    /**
     * Zero before initialize and after dispose. dispose checks it, so a second dispose does not
     * release the native context twice.
     */
    long nativeContext;
    private final List<LibFFILibrary> libraries = new ArrayList<>();

    LibFFIContext(LibFFILanguage language, Env env) {
        this.language = language;
        this.env = env;
    }

    /**
     * The JNI library must be loaded before initializeNativeContext can run, because that method
     * is itself one of its native methods.
     */
    void initialize() {
        loadNativeLibrary();
        nativeContext = initializeNativeContext();
        language.initializeTypes();
    }

    void dispose() {
        // Holding the list's lock while freeing keeps a concurrent loadLibrary from adding to the
        // list mid-iteration.
        synchronized (libraries) {
            for (LibFFILibrary library : libraries) {
                freeLibrary(library.handle);
            }
            libraries.clear();
        }
        if (nativeContext != 0) {
            disposeNativeContext(nativeContext);
            nativeContext = 0;
        }
    }

    // the JNI library is loaded once per JVM, from the class path or from a copy of it
    private static synchronized void loadNativeLibrary() {
        if (nativeLibraryLoaded) {
            return;
        }
        URL url = LibFFIContext.class.getResource(NATIVE_LIBRARY);
        if (url == null) {
            throw new IllegalStateException("the NFI JNI library " + NATIVE_LIBRARY + " is not on the class path");
        }
        try {
            Path path;
            // A resource in a plain directory is loaded in place. One inside a jar, or under any
            // other URL scheme, is first copied to a real file, since System.load takes only a
            // file system path.
            if ("file".equals(url.getProtocol())) {
                path = Path.of(url.toURI());
            } else {
                // The copy is deleted when the JVM exits, not on dispose, because the library
                // stays loaded for the whole JVM.
                path = Files.createTempFile("libtrufflenfi", ".so");
                path.toFile().deleteOnExit();
                try (InputStream in = url.openStream()) {
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            System.load(path.toString());
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot load the NFI JNI library", e);
        }
        // Reached only when System.load did not throw. An UnsatisfiedLinkError from it passes
        // through uncaught and leaves the flag false.
        nativeLibraryLoaded = true;
    }

    @TruffleBoundary
    LibFFILibrary loadLibrary(NativeLibraryDescriptor descriptor) {
        // Flag names are ORed together: for example RTLD_NOW and RTLD_GLOBAL give 2 | 4 = 6. A
        // null list gives 0, and an unknown name throws before any library is opened.
        int flags = 0;
        List<String> flagNames = descriptor.getFlags();
        if (flagNames != null) {
            for (String flag : flagNames) {
                flags |= switch (flag) {
                    case "RTLD_LAZY" -> RTLD_LAZY;
                    case "RTLD_NOW" -> RTLD_NOW;
                    case "RTLD_GLOBAL" -> RTLD_GLOBAL;
                    case "RTLD_LOCAL" -> RTLD_LOCAL;
                    default -> throw new NFIUnsatisfiedLinkError("unknown dlopen flag: " + flag);
                };
            }
        }
        // The default library is requested by passing a null name to the native loadLibrary.
        String name = descriptor.isDefaultLibrary() ? null : descriptor.getFilename();
        // Only a library whose native load returned is added to the list, which dispose later
        // frees.
        LibFFILibrary library = new LibFFILibrary(loadLibrary(name, flags));
        synchronized (libraries) {
            libraries.add(library);
        }
        return library;
    }

    @TruffleBoundary
    LibFFISymbol lookupSymbol(LibFFILibrary library, String name) throws UnknownIdentifierException {
        // The native lookup reports a missing symbol as address 0, which becomes
        // UnknownIdentifierException. A found symbol holds a reference to its library.
        long address = lookup(library.handle, name);
        if (address == 0) {
            throw UnknownIdentifierException.create(name);
        }
        return new LibFFISymbol(library, address);
    }

    @TruffleBoundary
    ClosureNativePointer createClosure(LibFFISignature signature, Object executable) {
        CachedSignatureInfo info = signature.signatureInfo;
        // The closure pairs the signature's shared closure call target with this particular
        // executable.
        LibFFIClosure closure = new LibFFIClosure(info.getClosureCallTarget(), executable);
        // The result has two entries: index 0 is the closure data that freeClosure needs, and
        // index 1 is the code address that C calls.
        long[] dataAndCode = allocateClosure(nativeContext, info.cif, closure, info.closureArgKinds, info.retType.kind);
        ClosureNativePointer pointer = new ClosureNativePointer(dataAndCode[1]);
        long data = dataAndCode[0];
        // The action captures only the long data, never the pointer, so it does not keep the
        // pointer reachable. Once the pointer is collected, the Cleaner frees the closure.
        CLEANER.register(pointer, () -> freeClosure(data));
        return pointer;
    }

    static LibFFIContext get(Node node) {
        return REFERENCE.get(node);
    }

    // the JNI library, src/main/native/libffi.c

    private static native long initializeNativeContext();

    private static native void disposeNativeContext(long context);

    static native long getFFIType(int simpleTypeOrdinal);

    static native int getFFITypeSize(long ffiType);

    static native int getFFITypeAlignment(long ffiType);

    private static native long loadLibrary(String name, int flags);

    private static native void freeLibrary(long handle);

    private static native long lookup(long library, String name);

    static native long prepareSignature(long retType, int fixedArgCount, long[] argTypes);

    static native Object executeNative(long context, long cif, long function, byte[] primArgs, int patchCount, int[] patches, Object[] objects, byte[] ret, int retKind);

    private static native long[] allocateClosure(long context, long cif, Object closure, int[] argKinds, int retKind);

    private static native void freeClosure(long data);
}
