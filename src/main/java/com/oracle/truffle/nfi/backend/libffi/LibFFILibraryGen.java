/*
 * Connects LibFFILibrary to InteropLibrary. A static initializer registers an export whose cached
 * and uncached library objects accept only LibFFILibrary receivers and forward hasMembers,
 * getMembers, isMemberReadable and readMember to it; other messages keep InteropLibrary's
 * defaults. The uncached variant runs each message behind a TruffleBoundary, reports itself
 * megamorphic and cannot be adopted into a node tree. The cached variant is a new node for each
 * request. Both assert that the receiver has no dynamic dispatch target.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(LibFFILibrary.class)
final class LibFFILibraryGen {

    /**
     * Resolved once and read only inside assertions, to confirm that receivers declare no dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private LibFFILibraryGen() {
    }

    @GeneratedBy(LibFFILibrary.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, LibFFILibrary.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof LibFFILibrary;
            // A new Uncached object for each request, whereas the backend export returns one
            // shared instance.
            return new Uncached();
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof LibFFILibrary;
            // Each cached request gets its own adoptable node, so the node can sit in the caller's
            // tree.
            return new Cached();
        }

        @DenyReplace
        @GeneratedBy(LibFFILibrary.class)
        private static final class Uncached extends InteropLibrary {

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LibFFILibrary) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance depends on the class only, so one library object works for every
                // LibFFILibrary instance.
                return receiver instanceof LibFFILibrary;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic, because one uncached object serves any LibFFILibrary
                // receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                // Never adopted, so the same uncached object can be used from any call site
                // without joining a node tree.
                return false;
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object receiver) {
                // Runs only with assertions enabled; without them, a foreign receiver fails at the
                // cast with ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary) receiver).hasMembers();
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary) receiver).getMembers(includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary) receiver).isMemberReadable(member);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The library object itself is the bound node, which readMember uses to find the
                // current LibFFIContext.
                return ((LibFFILibrary) receiver).readMember(member, this);
            }
        }

        @GeneratedBy(LibFFILibrary.class)
        private static final class Cached extends InteropLibrary {

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LibFFILibrary) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same check as the uncached variant, but without a boundary, so the compiler can
                // inline it.
                return receiver instanceof LibFFILibrary;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary) receiver).hasMembers();
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary) receiver).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary) receiver).isMemberReadable(member);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Here the bound node is the cached library, which sits in the caller's tree.
                return ((LibFFILibrary) receiver).readMember(member, this);
            }
        }
    }

    static {
        // Runs when this class is initialized, which attaches the InteropLibrary export to
        // LibFFILibrary.
        LibraryExport.register(LibFFILibrary.class, new InteropLibraryExports());
    }
}
