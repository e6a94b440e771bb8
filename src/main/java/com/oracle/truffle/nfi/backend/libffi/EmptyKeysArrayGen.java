/*
 * Registers an InteropLibrary implementation for LibFFILibrary.EmptyKeysArray when the class is
 * initialized. Both the cached and uncached versions are single shared instances that accept any
 * EmptyKeysArray receiver. Each of them answers the four array messages by casting the receiver
 * and calling its method of the same name. They differ only in that the uncached one marks each
 * message TruffleBoundary and reports MEGAMORPHIC cost.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
final class EmptyKeysArrayGen {

    /**
     * Used only inside assertions, to check that an accepted receiver does not also name a dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private EmptyKeysArrayGen() {
    }

    @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Both instances hold no per-receiver state, so one of each serves all receivers.
         */
        private static final InteropLibrary UNCACHED = new Uncached();
        private static final InteropLibrary CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, LibFFILibrary.EmptyKeysArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof LibFFILibrary.EmptyKeysArray;
            InteropLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof LibFFILibrary.EmptyKeysArray;
            InteropLibrary cache = CACHE;
            return cache;
        }

        @DenyReplace
        @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                // The assert only runs with assertions enabled. The returned acceptance depends
                // solely on the receiver's class.
                assert (!(receiverValue instanceof LibFFILibrary.EmptyKeysArray) || (DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue)) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof LibFFILibrary.EmptyKeysArray;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so the shared instance is never inserted into any tree and can be
                // used from any AST.
                return false;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // The cast relies on accepts having passed, and the assertion enforces that only
                // when assertions are on.
                return ((LibFFILibrary.EmptyKeysArray) receiverValue).hasArrayElements();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiverValue).getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiverValue, long identifierValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiverValue).isArrayElementReadable(identifierValue);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiverValue, long identifierValue) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiverValue).readArrayElement(identifierValue);
            }

        }

        @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert (!(receiverValue instanceof LibFFILibrary.EmptyKeysArray) || (DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue)) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof LibFFILibrary.EmptyKeysArray;
            }

            @Override
            public boolean isAdoptable() {
                // Also shared between all users, so it must not be adopted by a parent node.
                return false;
            }

            @Override
            public boolean hasArrayElements(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiverValue).hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiverValue).getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiverValue, long identifierValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiverValue).isArrayElementReadable(identifierValue);
            }

            @Override
            public Object readArrayElement(Object receiverValue, long identifierValue) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // The receiver's method decides which exceptions are thrown for an unreadable
                // index.
                return ((LibFFILibrary.EmptyKeysArray) receiverValue).readArrayElement(identifierValue);
            }

        }
    }

    static {
        // Runs once at class initialization, making this export visible to library lookups for the
        // receiver class.
        LibraryExport.register(LibFFILibrary.EmptyKeysArray.class, new EmptyKeysArrayGen.InteropLibraryExports());
    }
}
