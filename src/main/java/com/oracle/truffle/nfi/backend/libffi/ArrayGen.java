/*
 * Connects the NFI SerializableLibrary and the Truffle InteropLibrary to NativeBuffer.Array, so
 * that either library's messages on such an array end up in the array's own methods. The static
 * initializer registers one export object per library, and each export builds a Cached variant or
 * an Uncached variant. A Cached variant is a node that must be adopted into an AST and keeps its
 * state in int fields. An Uncached variant is not adoptable and puts each message behind a
 * TruffleBoundary. Every variant checks the receiver class in accepts, then casts and delegates;
 * only the cached serializer chooses between specializations.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.Objects;

// Checkstyle: stop
// @formatter:off
@com.oracle.truffle.api.dsl.GeneratedBy(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class)
final class ArrayGen {

    /**
     * Never instantiated; the class only holds the nested export types and the static fields and
     * registration below.
     */
    private ArrayGen() {
    }

    /**
     * Export of SerializableLibrary for Array receivers; its factories return a stateful node or a
     * stateless object, depending on whether the caller wants a cached or an uncached library.
     */
    @com.oracle.truffle.api.dsl.GeneratedBy(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class)
    private static final class SerializableLibraryExports extends com.oracle.truffle.api.library.LibraryExport<com.oracle.truffle.nfi.api.SerializableLibrary> {

        private SerializableLibraryExports() {
            super(com.oracle.truffle.nfi.api.SerializableLibrary.class, com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class, false, false, 0);
        }

        @Override
        protected com.oracle.truffle.nfi.api.SerializableLibrary createUncached(java.lang.Object $receiver) {
            // The library runtime calls these factories only for receivers of the exported class;
            // the assert checks that precondition only when assertions are enabled.
            assert $receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array;
            // Each call builds a new Uncached object; it holds no fields, so separate instances
            // behave the same.
            com.oracle.truffle.nfi.api.SerializableLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected com.oracle.truffle.nfi.api.SerializableLibrary createCached(java.lang.Object $receiver) {
            assert $receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array;
            // Each call site gets its own Cached node, whose state starts at zero, meaning no
            // specialization is active yet.
            return new Cached();
        }

        @com.oracle.truffle.api.dsl.GeneratedBy(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class)
        private static final class Cached extends com.oracle.truffle.nfi.api.SerializableLibrary {

            /**
             * Handle on serialize0_cache that gives a volatile read and a compare-and-set, so that
             * two threads specializing the same node cannot both publish a cache entry.
             */
            static final com.oracle.truffle.api.dsl.InlineSupport.ReferenceField<Serialize0Data> SERIALIZE0_CACHE_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.ReferenceField.create(java.lang.invoke.MethodHandles.lookup(), "serialize0_cache",
                            Serialize0Data.class);

            /**
             * Specialization bits: 0b1 means the InteropLibrary cached for one kind of target
             * buffer is in use, and 0b10 means the uncached InteropLibrary is used for every
             * target. CompilationFinal lets compiled code treat the value as a constant, which is
             * why every change first invalidates compiled code.
             */
            @com.oracle.truffle.api.CompilerDirectives.CompilationFinal private int state_0_;

            /**
             * Child that holds the cached InteropLibrary for the target buffer; it is null until
             * the first specialization and is set back to null when the uncached specialization
             * takes over.
             */
            @com.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField @com.oracle.truffle.api.nodes.Node.Child private Serialize0Data serialize0_cache;

            protected Cached() {
            }

            @Override
            public boolean accepts(java.lang.Object $receiver) {
                // When assertions are on, checks that Array does not also resolve through dynamic
                // dispatch, because a per-class export and a dispatch target for the same receiver
                // would conflict.
                assert !($receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) || ((com.oracle.truffle.api.library.DynamicDispatchLibrary) ArrayGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch($receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Any Array instance is accepted whatever its contents; receivers of other
                // classes, and null, are rejected, so callers must pick another library for them.
                return $receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array;
            }

            @Override
            public boolean isSerializable(java.lang.Object receiver) {
                // Callers must only pass receivers this library accepts, and cached libraries must
                // be inserted into an AST before use; both rules are checked only under
                // assertions.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert (SerializableLibraryExports.assertAdopted(this));
                // Serializability is decided entirely by the array itself, so no state is needed
                // here.
                return ((com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver).isSerializable();
            }

            @Override
            public void serialize(java.lang.Object receiver, java.lang.Object targetBuffer) throws com.oracle.truffle.api.interop.UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert (SerializableLibraryExports.assertAdopted(this));
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                // Fast path: tries each active specialization in bit order, and only when neither
                // handles the target does it go on to specialize.
                int state = state_0_;
                if (state != 0) {
                    // Reuses the cached InteropLibrary only if it accepts this target buffer; a
                    // different kind of buffer falls through instead of failing.
                    if ((state & 0b1) != 0) /* Is-active specialization 0: serialize(Array, Object, InteropLibrary) */ {
                        Serialize0Data s0_ = this.serialize0_cache;
                        if (s0_ != null && s0_.interop_.accepts(targetBuffer)) {
                            arrayReceiver_.serialize(targetBuffer, s0_.interop_);
                            return;
                        }
                    }
                    // Once the uncached specialization is active it handles every target buffer,
                    // so control never reaches the specializing code again.
                    if ((state & 0b10) != 0) /* Is-active specialization 1: serialize(Array, Object, InteropLibrary) */ {
                        serializeNode__Serialize1Boundary(state, arrayReceiver_, targetBuffer);
                        return;
                    }
                }
                // Specializing changes state that compiled code treats as constant, so compiled
                // code is discarded first. For example, the first call has state 0 and ends with
                // 0b1 set. A later target that the cached library rejects moves the state to 0b10.
                com.oracle.truffle.api.CompilerDirectives.transferToInterpreterAndInvalidate();
                executeAndSpecialize(arrayReceiver_, targetBuffer);
            }

            /**
             * Fetches the uncached InteropLibrary behind a boundary so that the lookup is not
             * compiled in. While the library runs, this node is set as the encapsulating node, and
             * the previous one is restored in finally even if serialize throws.
             */
            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            private void serializeNode__Serialize1Boundary(int state, com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_, java.lang.Object targetBuffer) throws com.oracle.truffle.api.interop.UnsupportedMessageException {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    InteropLibrary interop = ((InteropLibrary) INTEROP_LIBRARY_.getUncached(targetBuffer));
                    arrayReceiver_.serialize(targetBuffer, interop);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Chooses and records a specialization for this target, then performs the
             * serialization. It tries a single cached InteropLibrary entry first and falls back to
             * the uncached library for good after a miss.
             */
            private void executeAndSpecialize(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_, java.lang.Object targetBuffer) {
                int state = state_0_;
                // The cache is tried only while the uncached specialization is inactive; once 0b10
                // is set, a cached entry is never installed again.
                if ((state & 0b10) == 0) /* Is-not-active specialization 1: serialize(Array, Object, InteropLibrary) */ {
                    while (true) {
                        // The limit is one cached entry: a single miss is enough to skip creating
                        // a new entry.
                        int serialize0__cache_misses = 0;
                        // Volatile read, so that a retry after a failed compare-and-set sees the
                        // entry another thread published.
                        Serialize0Data oldData = (Serialize0Data) this.SERIALIZE0_CACHE_UPDATER.getVolatile(this);
                        Serialize0Data s0_ = oldData;
                        // An existing entry that rejects this target counts as a miss. With the
                        // limit of one, the loop then breaks to the uncached path instead of
                        // replacing the entry.
                        if (s0_ != null && !s0_.interop_.accepts(targetBuffer)) {
                            serialize0__cache_misses++;
                            s0_ = null;
                        }
                        // Builds a new entry only when none existed. Inserting it first adopts it
                        // as a child of this node, and the InteropLibrary is then adopted as a
                        // child of the entry.
                        if (s0_ == null && serialize0__cache_misses < 1) {
                            s0_ = (Serialize0Data) insert(new Serialize0Data());
                            InteropLibrary interop = (s0_).insert(((InteropLibrary) INTEROP_LIBRARY_.create(targetBuffer)));
                            // A null library from the factory is rejected with a
                            // NullPointerException rather than being cached as if it were valid.
                            Objects.requireNonNull(interop, "Specialization 'serialize(Array, Object, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s0_.interop_ = interop;
                            // Publishes the entry only if the cache still holds the value read
                            // above; if another thread changed it, the loop repeats with a fresh
                            // read.
                            if (!SERIALIZE0_CACHE_UPDATER.compareAndSet(this, oldData, s0_)) {
                                continue;
                            }
                            // The state bit is set only after the entry is published, so the fast
                            // path never sees bit 0b1 together with a null cache.
                            state |= 0b1 /* Activate specialization 0 */;
                            this.state_0_ = state;
                        }
                        // A non-null entry is either the existing one that accepted the target or
                        // the one just published; null here only follows a miss, which leads to
                        // the uncached path.
                        if (s0_ != null) {
                            arrayReceiver_.serialize(targetBuffer, s0_.interop_);
                            return;
                        } else {
                            break;
                        }
                    }
                }
                // Fallback specialization: from now on every target buffer is served by the
                // uncached InteropLibrary.
                InteropLibrary interop;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    interop = ((InteropLibrary) INTEROP_LIBRARY_.getUncached(targetBuffer));
                    // Drops the cached entry and replaces bit 0b1 with 0b10. For example, state
                    // 0b01 becomes (0b01 & 0xfffffffe) | 0b10 = 0b10, so later fast-path calls go
                    // straight to the boundary method.
                    serialize0_cache = null;
                    state = (state & 0xfffffffe /* remove Activate specialization 0 */) | 0b10 /* Activate specialization 1 */;
                    this.state_0_ = state;
                    // Serialization runs while this node is the encapsulating node, and the
                    // previous node is restored in finally.
                    arrayReceiver_.serialize(targetBuffer, interop);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            @Override
            public NodeCost getCost() {
                // Reports cost from the active bits. 0 means uninitialized. A single bit, for
                // example 0b10, where 0b10 & 0b01 = 0, means monomorphic. Two bits would report
                // polymorphic.
                int state = state_0_;
                if (state == 0) {
                    return NodeCost.UNINITIALIZED;
                } else if ((state & (state - 1)) == 0 /* is-single-active */) {
                    return NodeCost.MONOMORPHIC;
                } else {
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Node that wraps the cached InteropLibrary so the library is adopted into the tree
             * through a child field; it may not be replaced, and it reports cost NONE so that only
             * the owning node's cost counts.
             */
            @com.oracle.truffle.api.dsl.GeneratedBy(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class)
            @com.oracle.truffle.api.nodes.DenyReplace
            private static final class Serialize0Data extends com.oracle.truffle.api.nodes.Node implements com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode {

                @com.oracle.truffle.api.nodes.Node.Child InteropLibrary interop_;

                Serialize0Data() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

        }

        /**
         * Stateless SerializableLibrary for Array receivers: every message goes behind a
         * TruffleBoundary, and serialize looks up an uncached InteropLibrary on each call.
         */
        @com.oracle.truffle.api.dsl.GeneratedBy(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class)
        @com.oracle.truffle.api.nodes.DenyReplace
        private static final class Uncached extends com.oracle.truffle.nfi.api.SerializableLibrary {

            protected Uncached() {
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(java.lang.Object $receiver) {
                assert !($receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) || ((com.oracle.truffle.api.library.DynamicDispatchLibrary) ArrayGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch($receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return $receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so it can be used without inserting it into an AST; for that
                // reason its methods do not assert adoption.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports megamorphic because it handles any accepted receiver and target without
                // specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public boolean isSerializable(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver).isSerializable();
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public void serialize(java.lang.Object receiver, java.lang.Object targetBuffer) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                com.oracle.truffle.api.interop.InteropLibrary interop;
                interop = (com.oracle.truffle.api.interop.InteropLibrary) INTEROP_LIBRARY_.getUncached(targetBuffer);
                arrayReceiver_.serialize(targetBuffer, interop);
            }

        }

    }

    /**
     * Export of InteropLibrary for Array receivers, covering the buffer messages: element
     * presence, size, and reads of bytes, byte ranges and typed values.
     */
    @com.oracle.truffle.api.dsl.GeneratedBy(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class)
    private static final class InteropLibraryExports extends com.oracle.truffle.api.library.LibraryExport<com.oracle.truffle.api.interop.InteropLibrary> {

        private InteropLibraryExports() {
            super(com.oracle.truffle.api.interop.InteropLibrary.class, com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class, false, false, 0);
        }

        @Override
        protected com.oracle.truffle.api.interop.InteropLibrary createUncached(java.lang.Object $receiver) {
            assert $receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array;
            com.oracle.truffle.api.interop.InteropLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected com.oracle.truffle.api.interop.InteropLibrary createCached(java.lang.Object $receiver) {
            assert $receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array;
            return new Cached();
        }

        @com.oracle.truffle.api.dsl.GeneratedBy(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class)
        private static final class Cached extends com.oracle.truffle.api.interop.InteropLibrary {

            /**
             * Handle on state_0_ through which the inlined branch profile below reads and writes
             * its bit in the node that owns it.
             */
            private static final com.oracle.truffle.api.dsl.InlineSupport.StateField STATE_0_UPDATER = com.oracle.truffle.api.dsl.InlineSupport.StateField.create(java.lang.invoke.MethodHandles.lookup(), "state_0_");

            /**
             * Branch profile kept in bit 0 of state_0_ (offset 0, width 1). All read methods share
             * it, so the single bit records whether any read on this node has taken the profiled
             * branch. Each read passes this node so the profile can find that state.
             */
            private static final com.oracle.truffle.api.profiles.InlinedBranchProfile INLINED_EXCEPTION = com.oracle.truffle.api.profiles.InlinedBranchProfile.inline(
                            com.oracle.truffle.api.dsl.InlineSupport.InlineTarget.create(com.oracle.truffle.api.profiles.InlinedBranchProfile.class, new com.oracle.truffle.api.dsl.InlineSupport.InlinableField[]{STATE_0_UPDATER.subUpdater(0, 1)}));

            /**
             * Holds only the profile bit described above; its state changes therefore come from
             * the profile, not from specialization.
             */
            @com.oracle.truffle.api.CompilerDirectives.CompilationFinal @com.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField private int state_0_;

            protected Cached() {
            }

            @Override
            public boolean accepts(java.lang.Object $receiver) {
                assert !($receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) || ((com.oracle.truffle.api.library.DynamicDispatchLibrary) ArrayGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch($receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return $receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array;
            }

            @Override
            public boolean hasBufferElements(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Cached libraries must be adopted before use, because the inlined profile stores
                // its bit in this node.
                assert assertAdopted();
                // Delegates directly without the profile; whether the array has buffer elements is
                // decided by the array.
                return ((com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver).hasBufferElements();
            }

            @Override
            public long getBufferSize(java.lang.Object receiver) throws com.oracle.truffle.api.interop.UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                // The size is reported by the array; any UnsupportedMessageException comes from
                // the array, not from this wrapper.
                return ((com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver).getBufferSize();
            }

            @Override
            public byte readBufferByte(java.lang.Object receiver, long byteOffset) throws com.oracle.truffle.api.interop.UnsupportedMessageException, com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                // Passes this node and the shared profile so that the array can record its
                // profiled branch in this node's state bit; offset checks are left to the array.
                return arrayReceiver_.readBufferByte(byteOffset, this, INLINED_EXCEPTION);
            }

            @Override
            public NodeCost getCost() {
                // Always monomorphic: the class handles one receiver class, and the profile bit
                // does not count as a specialization.
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public void readBuffer(java.lang.Object receiver, long byteOffset, byte[] destination, int destinationOffset, int length) throws com.oracle.truffle.api.interop.UnsupportedMessageException,
                            com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                // Bulk copy into the caller's byte array; the range from byteOffset and the
                // destination bounds are checked by the array.
                arrayReceiver_.readBuffer(byteOffset, destination, destinationOffset, length, this, INLINED_EXCEPTION);
            }

            @Override
            public short readBufferShort(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.UnsupportedMessageException,
                            com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                // The byte order given by the caller is passed through unchanged; the array
                // applies it when it assembles the value.
                return arrayReceiver_.readBufferShort(order, byteOffset, this, INLINED_EXCEPTION);
            }

            @Override
            public int readBufferInt(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.UnsupportedMessageException,
                            com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                return arrayReceiver_.readBufferInt(order, byteOffset, this, INLINED_EXCEPTION);
            }

            @Override
            public long readBufferLong(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.UnsupportedMessageException,
                            com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                return arrayReceiver_.readBufferLong(order, byteOffset, this, INLINED_EXCEPTION);
            }

            @Override
            public float readBufferFloat(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.UnsupportedMessageException,
                            com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                return arrayReceiver_.readBufferFloat(order, byteOffset, this, INLINED_EXCEPTION);
            }

            @Override
            public double readBufferDouble(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.UnsupportedMessageException,
                            com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                return arrayReceiver_.readBufferDouble(order, byteOffset, this, INLINED_EXCEPTION);
            }

        }

        /**
         * Stateless InteropLibrary for Array receivers: every message is behind a TruffleBoundary,
         * and reads get a profile that keeps no node state, so this object needs no adoption.
         */
        @com.oracle.truffle.api.dsl.GeneratedBy(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class)
        @com.oracle.truffle.api.nodes.DenyReplace
        private static final class Uncached extends com.oracle.truffle.api.interop.InteropLibrary {

            protected Uncached() {
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(java.lang.Object $receiver) {
                assert !($receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) || ((com.oracle.truffle.api.library.DynamicDispatchLibrary) ArrayGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch($receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return $receiver instanceof com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so there is no adoption assert; the uncached profile passed to
                // reads does not store anything in this object.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Megamorphic, because no receiver or branch information is collected.
                return NodeCost.MEGAMORPHIC;
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public boolean hasBufferElements(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver).hasBufferElements();
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public long getBufferSize(java.lang.Object receiver) throws com.oracle.truffle.api.interop.UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same delegation as the cached variant, only behind a boundary.
                return ((com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver).getBufferSize();
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public byte readBufferByte(java.lang.Object receiver, long byteOffset) throws com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                // The uncached branch profile keeps no state, so passing this non-adopted object
                // as the node is enough for it.
                return arrayReceiver_.readBufferByte(byteOffset, this, com.oracle.truffle.api.profiles.InlinedBranchProfile.getUncached());
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public void readBuffer(java.lang.Object receiver, long byteOffset, byte[] destination, int destinationOffset, int length) throws com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                // Bulk reads use the same uncached profile; bounds on offsets and the destination
                // are checked by the array.
                arrayReceiver_.readBuffer(byteOffset, destination, destinationOffset, length, this, com.oracle.truffle.api.profiles.InlinedBranchProfile.getUncached());
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public short readBufferShort(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                // Typed reads differ only in width and return type; the byte order and offset go
                // to the array as given.
                return arrayReceiver_.readBufferShort(order, byteOffset, this, com.oracle.truffle.api.profiles.InlinedBranchProfile.getUncached());
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public int readBufferInt(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                return arrayReceiver_.readBufferInt(order, byteOffset, this, com.oracle.truffle.api.profiles.InlinedBranchProfile.getUncached());
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public long readBufferLong(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                return arrayReceiver_.readBufferLong(order, byteOffset, this, com.oracle.truffle.api.profiles.InlinedBranchProfile.getUncached());
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public float readBufferFloat(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                return arrayReceiver_.readBufferFloat(order, byteOffset, this, com.oracle.truffle.api.profiles.InlinedBranchProfile.getUncached());
            }

            @com.oracle.truffle.api.CompilerDirectives.TruffleBoundary
            @Override
            public double readBufferDouble(java.lang.Object receiver, java.nio.ByteOrder order, long byteOffset) throws com.oracle.truffle.api.interop.InvalidBufferOffsetException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array arrayReceiver_ = (com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array) receiver;
                return arrayReceiver_.readBufferDouble(order, byteOffset, this, com.oracle.truffle.api.profiles.InlinedBranchProfile.getUncached());
            }

        }

    }

    /**
     * Factory used only by the accepts assertions to check that Array has no dynamic dispatch
     * target.
     */
    private static final com.oracle.truffle.api.library.LibraryFactory<com.oracle.truffle.api.library.DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = com.oracle.truffle.api.library.LibraryFactory.resolve(
                    com.oracle.truffle.api.library.DynamicDispatchLibrary.class);

    /**
     * Factory for InteropLibrary on the target buffer: create gives the cached child used by
     * specialization 0b1, and getUncached is used by the fallback and the uncached serializer.
     */
    private static final com.oracle.truffle.api.library.LibraryFactory<com.oracle.truffle.api.interop.InteropLibrary> INTEROP_LIBRARY_ = com.oracle.truffle.api.library.LibraryFactory.resolve(
                    com.oracle.truffle.api.interop.InteropLibrary.class);

    static {
        // Runs when the class is initialized, after both factory fields above (static initializers
        // run in text order), and registers both exports for Array. Without this call, neither
        // library would find these exports for Array receivers.
        com.oracle.truffle.api.library.LibraryExport.register(com.oracle.truffle.nfi.backend.libffi.NativeBuffer.Array.class,
                        new SerializableLibraryExports(),
                        new InteropLibraryExports());
    }

}
