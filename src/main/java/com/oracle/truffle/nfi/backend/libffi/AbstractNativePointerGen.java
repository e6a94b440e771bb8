/*
 * Forwards the interop messages isPointer, asPointer, isNull, hasLanguage, getLanguage and
 * toDisplayString to the same-named methods of an AbstractNativePointer receiver. The static
 * initializer registers InteropLibraryExports, which hands out a Cached library for specializing
 * nodes or an Uncached one for slow-path calls. Both record the exact runtime class of the
 * receiver they were created for and accept only receivers of exactly that class. Every message
 * asserts acceptance before casting, so callers must check accepts first.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(AbstractNativePointer.class)
final class AbstractNativePointerGen {

    private AbstractNativePointerGen() {
    }

    @GeneratedBy(AbstractNativePointer.class)
    static class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, AbstractNativePointer.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // With assertions off, a receiver of another type still fails, with a
            // ClassCastException from the constructor's cast.
            assert receiver instanceof AbstractNativePointer;
            InteropLibrary uncached = new Uncached(receiver);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof AbstractNativePointer;
            return new Cached(receiver);
        }

        @GeneratedBy(AbstractNativePointer.class)
        static class Cached extends InteropLibrary {
            /**
             * Holds the concrete subclass of the first receiver, not AbstractNativePointer itself,
             * so each subclass needs its own library instance.
             */
            private final Class<? extends AbstractNativePointer> receiverClass_;

            protected Cached(Object receiver) {
                AbstractNativePointer castReceiver = (AbstractNativePointer) receiver;
                this.receiverClass_ = castReceiver.getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                // Only evaluated with assertions on: a receiver of the recorded class must not
                // also declare dynamic dispatch, which would make this static export the wrong
                // one.
                assert receiver.getClass() != this.receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Exact class equality rather than instanceof: a library created for class A
                // rejects a receiver of a subclass B of A, so the caller obtains a separate
                // library for B.
                return CompilerDirectives.isExact(receiver, receiverClass_);
            }

            @Override
             public boolean isPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // castExact tells the compiler the precise receiver type, so the call to isPointer
                // can be bound directly without a virtual lookup.
                return CompilerDirectives.castExact(receiver, receiverClass_).isPointer();
            }

            @Override
             public long asPointer(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return CompilerDirectives.castExact(receiver, receiverClass_).asPointer();
            }

            @Override
             public boolean isNull(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return CompilerDirectives.castExact(receiver, receiverClass_).isNull();
            }

            @Override
             public boolean hasLanguage(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return CompilerDirectives.castExact(receiver, receiverClass_).hasLanguage();
            }

            @Override
             public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return CompilerDirectives.castExact(receiver, receiverClass_).getLanguage();
            }

            /**
             * Building a display string is kept out of compiled code behind a boundary.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
             public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return CompilerDirectives.castExact(receiver, receiverClass_).toDisplayString(allowSideEffects);
            }

        }
        @GeneratedBy(AbstractNativePointer.class)
        static class Uncached extends InteropLibrary {
            /**
             * Recorded the same way as in Cached, so both variants accept exactly the same
             * receivers.
             */
            private final Class<? extends AbstractNativePointer> receiverClass_;

            protected Uncached(Object receiver) {
                AbstractNativePointer castReceiver = (AbstractNativePointer) receiver;
                this.receiverClass_ = castReceiver.getClass();
            }

            /**
             * Uncached calls run behind a boundary, so none of these methods is inlined into
             * compiled code.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != this.receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return CompilerDirectives.isExact(receiver, receiverClass_);
            }

            @Override
            public final boolean isAdoptable() {
                return false;
            }

            @Override
            public final NodeCost getCost() {
                // Reports megamorphic cost because the same instance is reached from arbitrary
                // call sites.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isPointer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // A plain checked cast suffices here, since this path is never compiled with type
                // feedback.
                return ((AbstractNativePointer) receiver).isPointer();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long asPointer(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((AbstractNativePointer) receiver).asPointer();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isNull(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((AbstractNativePointer) receiver).isNull();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean hasLanguage(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((AbstractNativePointer) receiver).hasLanguage();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((AbstractNativePointer) receiver).getLanguage();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((AbstractNativePointer) receiver).toDisplayString(allowSideEffects);
            }

        }
    }

    /**
     * Resolved once per class and used only by the dynamic-dispatch assertions in accepts.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registration happens when this class is initialized, binding the export to
        // AbstractNativePointer receivers.
        LibraryExport.register(AbstractNativePointer.class, new InteropLibraryExports());
    }

}
