/*
 * Registers the NFIBackendSignatureLibrary export for LibFFISignature receivers and supplies two
 * library objects that forward call and createClosure to LibFFISignature's own methods. The static
 * block registers the export when the class initializes, and the eager provider's ensureRegistered
 * triggers that through the empty init. Uncached call sites share one library object that fetches
 * an uncached InteropLibrary and FunctionExecuteNode on every call. Each cached call site gets its
 * own node, which holds a dispatched InteropLibrary child and the state of an inlined
 * FunctionExecuteNode in its own fields.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.provider.EagerExportProvider;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

import java.lang.invoke.MethodHandles;

@GeneratedBy(LibFFISignature.class)
final class LibFFISignatureGen {

    /**
     * Only the accepts assertions use this, to check that a LibFFISignature receiver does not
     * resolve through dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Supplies the InteropLibrary that call passes on: an uncached one per call in Uncached, a
     * dispatched child in Cached.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    private LibFFISignatureGen() {
    }

    /**
     * Has no body; calling it only forces class initialization, which runs the static block that
     * registers the export.
     */
    private static void init() {
        // the static initializer registers the export
    }

    @GeneratedBy(LibFFISignature.class)
    public static final class NFIBackendSignatureLibraryEagerProvider implements EagerExportProvider {

        public NFIBackendSignatureLibraryEagerProvider() {
        }

        @Override
        public void ensureRegistered() {
            LibFFISignatureGen.init();
        }

        @Override
        public String getLibraryClassName() {
            return "com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary";
        }
    }

    @GeneratedBy(LibFFISignature.class)
    private static final class NFIBackendSignatureLibraryExports extends LibraryExport<NFIBackendSignatureLibrary> {

        private static final NFIBackendSignatureLibrary UNCACHED = new Uncached();

        private NFIBackendSignatureLibraryExports() {
            super(NFIBackendSignatureLibrary.class, LibFFISignature.class, false, false, 0);
        }

        @Override
        protected NFIBackendSignatureLibrary createUncached(Object receiver) {
            assert receiver instanceof LibFFISignature;
            // One stateless instance serves every receiver.
            return UNCACHED;
        }

        @Override
        protected NFIBackendSignatureLibrary createCached(Object receiver) {
            assert receiver instanceof LibFFISignature;
            // A new node per call site, because Cached holds child nodes and inline state in its
            // own fields.
            return new Cached();
        }

        @DenyReplace
        @GeneratedBy(LibFFISignature.class)
        private static final class Uncached extends NFIBackendSignatureLibrary {

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                // The assertion fails if a LibFFISignature would be redirected by
                // DynamicDispatchLibrary, since this export matches the concrete class only.
                assert !(receiver instanceof LibFFISignature) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LibFFISignature;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                // The shared UNCACHED instance is never adopted into a tree, so it has no parent
                // node.
                return false;
            }

            @Override
            @TruffleBoundary
            public Object call(Object receiver, Object functionPointer, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Every collaborator here is uncached: InteropLibrary is resolved for this
                // functionPointer on each call, and this library object itself is passed as the
                // node argument.
                return ((LibFFISignature) receiver).call(functionPointer, args, this, INTEROP_LIBRARY.getUncached(functionPointer), FunctionExecuteNodeGen.getUncached());
            }

            @Override
            @TruffleBoundary
            public Object createClosure(Object receiver, Object executable) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFISignature) receiver).createClosure(executable, this);
            }
        }

        @GeneratedBy(LibFFISignature.class)
        private static final class Cached extends NFIBackendSignatureLibrary {

            private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * One static inlined node serves all Cached instances. Its data lives in bits 0 to 2
             * of the state_0_ field (subUpdater(0, 3)) and in the two functionExecute_field Node
             * fields of whichever Cached node is passed with it.
             */
            private static final FunctionExecuteNode INLINED_FUNCTION_EXECUTE = FunctionExecuteNodeGen.inline(InlineSupport.InlineTarget.create(FunctionExecuteNode.class, STATE_0_UPDATER.subUpdater(0, 3),
                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "functionExecute_field1_", Node.class),
                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "functionExecute_field2_", Node.class)));

            @CompilationFinal @UnsafeAccessedField private int state_0_;
            @Child @UnsafeAccessedField private Node functionExecute_field1_;
            @Child @UnsafeAccessedField private Node functionExecute_field2_;
            /**
             * The dispatched library caches up to three functionPointer receiver classes before
             * going generic.
             */
            @Child private InteropLibrary interop = INTEROP_LIBRARY.createDispatched(3);

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LibFFISignature) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LibFFISignature;
            }

            @Override
            public Object call(Object receiver, Object functionPointer, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Passing this as the node lets INLINED_FUNCTION_EXECUTE find its state in this
                // instance's fields.
                return ((LibFFISignature) receiver).call(functionPointer, args, this, interop, INLINED_FUNCTION_EXECUTE);
            }

            @Override
            public Object createClosure(Object receiver, Object executable) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFISignature) receiver).createClosure(executable, this);
            }
        }
    }

    static {
        LibraryExport.register(LibFFISignature.class, new NFIBackendSignatureLibraryExports());
    }
}
