/*
 * Registers the BackendNativePointerLibrary export for LibFFISymbol receivers, so code that holds
 * a symbol through that library can ask whether it is a pointer and read its address. Both
 * messages forward directly to LibFFISymbol's isPointer and asPointer. Class initialization runs
 * the static block that registers the export, and the eager provider's ensureRegistered triggers
 * it by calling the empty init. Neither library object keeps state, so the export hands out one
 * shared instance for uncached use and one for cached use.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.provider.EagerExportProvider;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;

@GeneratedBy(LibFFISymbol.class)
final class LibFFISymbolGen {

    /**
     * Only the accepts assertions use this.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private LibFFISymbolGen() {
    }

    /**
     * Has no body; the call exists to force class initialization and so registration in the static
     * block.
     */
    private static void init() {
        // the static initializer registers the export
    }

    @GeneratedBy(LibFFISymbol.class)
    public static final class BackendNativePointerLibraryEagerProvider implements EagerExportProvider {

        public BackendNativePointerLibraryEagerProvider() {
        }

        @Override
        public void ensureRegistered() {
            LibFFISymbolGen.init();
        }

        @Override
        public String getLibraryClassName() {
            // Must match BackendNativePointerLibrary's fully qualified class name.
            return "com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary";
        }
    }

    @GeneratedBy(LibFFISymbol.class)
    private static final class BackendNativePointerLibraryExports extends LibraryExport<BackendNativePointerLibrary> {

        private static final BackendNativePointerLibrary UNCACHED = new Uncached();
        /**
         * A single cached instance suffices because Cached has no fields or child nodes; every
         * call site receives this same object.
         */
        private static final BackendNativePointerLibrary CACHE = new Cached();

        private BackendNativePointerLibraryExports() {
            super(BackendNativePointerLibrary.class, LibFFISymbol.class, false, false, 0);
        }

        @Override
        protected BackendNativePointerLibrary createUncached(Object receiver) {
            assert receiver instanceof LibFFISymbol;
            return UNCACHED;
        }

        @Override
        protected BackendNativePointerLibrary createCached(Object receiver) {
            assert receiver instanceof LibFFISymbol;
            return CACHE;
        }

        @DenyReplace
        @GeneratedBy(LibFFISymbol.class)
        private static final class Uncached extends BackendNativePointerLibrary {

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                // The assertion fails if a LibFFISymbol would be redirected by
                // DynamicDispatchLibrary, since this export matches only the concrete class.
                assert !(receiver instanceof LibFFISymbol) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LibFFISymbol;
            }

            @Override
            public NodeCost getCost() {
                // Reports generic cost, since one instance handles every receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            @TruffleBoundary
            public boolean isPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFISymbol) receiver).isPointer();
            }

            @Override
            @TruffleBoundary
            public long asPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFISymbol) receiver).asPointer();
            }
        }

        @GeneratedBy(LibFFISymbol.class)
        private static final class Cached extends BackendNativePointerLibrary {

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LibFFISymbol) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LibFFISymbol;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable because the one CACHE instance is shared by all call sites and
                // must not take a parent.
                return false;
            }

            @Override
            public boolean isPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFISymbol) receiver).isPointer();
            }

            @Override
            public long asPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFISymbol) receiver).asPointer();
            }
        }
    }

    static {
        // Runs once, when the class initializes.
        LibraryExport.register(LibFFISymbol.class, new BackendNativePointerLibraryExports());
    }
}
