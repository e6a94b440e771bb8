/*
 * Connects LibFFINFIBackend to NFIBackendLibrary. A static initializer registers an export whose
 * library objects accept only LibFFINFIBackend receivers and forward getSimpleType, getArrayType,
 * getEnvType and createSignatureBuilder to it. Unlike the LibFFILibrary export, both variants here
 * are single shared instances returned for every request. Neither can be adopted into a node tree,
 * and the uncached one also runs each message behind a TruffleBoundary and reports itself
 * megamorphic. Both assert that receivers declare no dynamic dispatch.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.spi.NFIBackendLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

@GeneratedBy(LibFFINFIBackend.class)
final class LibFFINFIBackendGen {

    /**
     * Resolved once and read only inside assertions, to confirm that receivers declare no dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private LibFFINFIBackendGen() {
    }

    @GeneratedBy(LibFFINFIBackend.class)
    private static final class NFIBackendLibraryExports extends LibraryExport<NFIBackendLibrary> {

        /**
         * Both variants hold no per-receiver state, so one instance of each serves every backend.
         */
        private static final NFIBackendLibrary UNCACHED = new Uncached();
        private static final NFIBackendLibrary CACHE = new Cached();

        private NFIBackendLibraryExports() {
            super(NFIBackendLibrary.class, LibFFINFIBackend.class, false, false, 0);
        }

        @Override
        protected NFIBackendLibrary createUncached(Object receiver) {
            assert receiver instanceof LibFFINFIBackend;
            // The same shared object is returned for any backend receiver.
            return UNCACHED;
        }

        @Override
        protected NFIBackendLibrary createCached(Object receiver) {
            assert receiver instanceof LibFFINFIBackend;
            // Returning the shared CACHE is possible only because Cached refuses adoption; an
            // adoptable node could not sit in several trees at once.
            return CACHE;
        }

        @DenyReplace
        @GeneratedBy(LibFFINFIBackend.class)
        private static final class Uncached extends NFIBackendLibrary {

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LibFFINFIBackend) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance depends on the class only, so every LibFFINFIBackend receiver shares
                // these objects.
                return receiver instanceof LibFFINFIBackend;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic, because one object serves any backend receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                // Never adopted, so the single UNCACHED instance can be handed to any caller.
                return false;
            }

            @Override
            @TruffleBoundary
            public Object getSimpleType(Object receiver, NativeSimpleType type) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The boundary here keeps the call out of compiled code; the cached variant calls
                // the same method directly.
                return ((LibFFINFIBackend) receiver).getSimpleType(type);
            }

            @Override
            @TruffleBoundary
            public Object getArrayType(Object receiver, NativeSimpleType type) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFINFIBackend) receiver).getArrayType(type);
            }

            @Override
            @TruffleBoundary
            public Object getEnvType(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFINFIBackend) receiver).getEnvType();
            }

            @Override
            @TruffleBoundary
            public Object createSignatureBuilder(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Each call returns a new builder; the library object keeps nothing between calls.
                return ((LibFFINFIBackend) receiver).createSignatureBuilder();
            }
        }

        @GeneratedBy(LibFFINFIBackend.class)
        private static final class Cached extends NFIBackendLibrary {

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LibFFINFIBackend) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LibFFINFIBackend;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, which lets the single CACHE instance be returned for every
                // request instead of one node per call site.
                return false;
            }

            @Override
            public Object getSimpleType(Object receiver, NativeSimpleType type) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Runs only with assertions enabled; without them, a foreign receiver fails at the
                // cast with ClassCastException.
                return ((LibFFINFIBackend) receiver).getSimpleType(type);
            }

            @Override
            public Object getArrayType(Object receiver, NativeSimpleType type) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFINFIBackend) receiver).getArrayType(type);
            }

            @Override
            public Object getEnvType(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFINFIBackend) receiver).getEnvType();
            }

            @Override
            public Object createSignatureBuilder(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFINFIBackend) receiver).createSignatureBuilder();
            }
        }
    }

    static {
        // Runs when this class is initialized, which attaches the NFIBackendLibrary export to
        // LibFFINFIBackend.
        LibraryExport.register(LibFFINFIBackend.class, new NFIBackendLibraryExports());
    }
}
