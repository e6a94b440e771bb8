/*
 * Supplies the BackendNativePointerLibrary implementation for NativePointer receivers and
 * registers it with Truffle's library system. The static block registers a
 * BackendNativePointerLibraryExports instance, and the eager provider's ensureRegistered calls the
 * empty init method only to force that block to run. The export returns one shared uncached and
 * one shared cached library object whatever the receiver. Both forward isPointer and asPointer to
 * the NativePointer after an assertion-checked type test.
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

@GeneratedBy(NativePointer.class)
final class NativePointerGen {

    /**
     * Used only inside assertions, to confirm that a NativePointer receiver has no dynamic
     * dispatch target that would override this export.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private NativePointerGen() {
    }

    /**
     * Calling any static method triggers class initialization, so this empty body is enough to run
     * the registration in the static block.
     */
    private static void init() {
        // the static initializer registers the export
    }

    @GeneratedBy(NativePointer.class)
    public static final class BackendNativePointerLibraryEagerProvider implements EagerExportProvider {

        public BackendNativePointerLibraryEagerProvider() {
        }

        @Override
        public void ensureRegistered() {
            NativePointerGen.init();
        }

        @Override
        public String getLibraryClassName() {
            // Must match the fully qualified name of BackendNativePointerLibrary, the library
            // whose export this class registers.
            return "com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary";
        }
    }

    @GeneratedBy(NativePointer.class)
    private static final class BackendNativePointerLibraryExports extends LibraryExport<BackendNativePointerLibrary> {

        /**
         * Neither class holds instance state, so a single object of each serves every
         * NativePointer receiver.
         */
        private static final BackendNativePointerLibrary UNCACHED = new Uncached();
        private static final BackendNativePointerLibrary CACHE = new Cached();

        private BackendNativePointerLibraryExports() {
            super(BackendNativePointerLibrary.class, NativePointer.class, false, false, 0);
        }

        @Override
        protected BackendNativePointerLibrary createUncached(Object receiver) {
            // Beyond this assertion the receiver is not inspected; the same singleton comes back
            // for every NativePointer.
            assert receiver instanceof NativePointer;
            return UNCACHED;
        }

        @Override
        protected BackendNativePointerLibrary createCached(Object receiver) {
            assert receiver instanceof NativePointer;
            return CACHE;
        }

        @DenyReplace
        @GeneratedBy(NativePointer.class)
        private static final class Uncached extends BackendNativePointerLibrary {

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                // Acceptance is a plain instanceof test. The assertion additionally fails if a
                // NativePointer receiver declares a dynamic dispatch target.
                assert !(receiver instanceof NativePointer) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NativePointer;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because this one instance handles every receiver without
                // specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so the shared instance is never inserted into a node tree and can
                // be used from any call site.
                return false;
            }

            @Override
            @TruffleBoundary
            public boolean isPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The cast is valid once accepts has passed; with assertions disabled, a receiver
                // of another type fails here with ClassCastException.
                return ((NativePointer) receiver).isPointer();
            }

            @Override
            @TruffleBoundary
            public long asPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativePointer) receiver).asPointer();
            }
        }

        /**
         * Same forwarding as Uncached but without TruffleBoundary, so compiled code can inline the
         * calls into NativePointer.
         */
        @GeneratedBy(NativePointer.class)
        private static final class Cached extends BackendNativePointerLibrary {

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NativePointer) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NativePointer;
            }

            @Override
            public boolean isAdoptable() {
                // Returning false lets the single CACHE object be handed to every call site
                // instead of being adopted by one node.
                return false;
            }

            @Override
            public boolean isPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativePointer) receiver).isPointer();
            }

            @Override
            public long asPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativePointer) receiver).asPointer();
            }
        }
    }

    static {
        // Runs once, when the class is first initialized, either on first use or through
        // ensureRegistered.
        LibraryExport.register(NativePointer.class, new BackendNativePointerLibraryExports());
    }
}
