/*
 * Specializing nodes that pass one argument value to a NativeArgumentBuffer, plus small nodes that
 * sort values by Java primitive array class. Each node keeps an int state_0_ whose bits record the
 * specializations activated so far. execute tries only those, each behind its guards. When nothing
 * matches, it drops to the interpreter and calls executeAndSpecialize, which activates one more
 * case, updates the bits and runs it. Interop and serializable libraries are cached per receiver
 * in linked lists of at most three entries, prepended by compare-and-set; an overflowing list is
 * dropped for an uncached library. SerializeArrayNodeGen hands values that are neither host arrays
 * nor tagged arrays to a SerializePointerNodeGen child.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.Node.Child;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.api.SerializableLibrary;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.ArrayType;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.CachedTypeInfo;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.NullableType;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.StringType;
import com.oracle.truffle.nfi.backend.libffi.NativeArgumentBuffer.TypeTag;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.GetByteArrayTagNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.GetDoubleArrayTagNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.GetFloatArrayTagNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.GetIntArrayTagNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.GetLongArrayTagNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.GetShortArrayTagNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.SerializeArrayNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.SerializeNullableNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.SerializePointerNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.SerializeSerializableNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.SerializeStringNode;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holder of the specialized node classes; it has no instances, and the nodes are obtained only
 * through each nested class's static create method.
 */
@GeneratedBy(SerializeArgumentNode.class)
final class SerializeArgumentNodeFactory {

    /**
     * Resolved once when the class loads; used to create cached SerializableLibrary instances per
     * receiver and to fetch the uncached one when the cache limit is exceeded.
     */
    private static final LibraryFactory<SerializableLibrary> SERIALIZABLE_LIBRARY = LibraryFactory.resolve(SerializableLibrary.class);
    /**
     * Shared by every node here for both cached InteropLibrary creation (create(value)) and the
     * megamorphic fallback (getUncached(value)).
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Dispatches a value to putPointer, putString, putNull or putGeneric in that order of
     * preference. The first three are tried with receiver-specific interop libraries; putGeneric
     * replaces them all once it is needed, first cached, then uncached.
     */
    @GeneratedBy(SerializeStringNode.class)
    static final class SerializeStringNodeGen extends SerializeStringNode {

        /**
         * Binds the inlined branch profile used by cached putGeneric calls to bit 0 of each
         * PutGeneric0Data entry's own state field, so every cache entry profiles its exception
         * branch separately.
         */
        private static final InlineSupport.StateField PUT_GENERIC_STATE_UPDATER = InlineSupport.StateField.create(PutGeneric0Data.lookup(), "putGeneric0_state_0_");
        /**
         * Gives the boundary branch profile access to this node's state_0_, where it occupies bit
         * 7 beside the specialization bits described above.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /*
         * Bits: 1 pointer cache, 2 pointer excluded, 4 generic cache, 8 generic uncached,
         * 0x10 string cache, 0x20 string excluded, 0x40 null cache.
         */
        @CompilationFinal @UnsafeAccessedField private int state_0_;
        /**
         * Head of a list of up to three entries, each holding an InteropLibrary that accepted a
         * receiver for which isPointer was true; it is set to null when the pointer case is
         * excluded or superseded by generic.
         */
        @UnsafeAccessedField @Child private PutPointerData putPointer_cache;
        /**
         * Head of the list for receivers that are not pointers but are strings; it is cleared when
         * putString fails or the generic case takes over.
         */
        @UnsafeAccessedField @Child private PutStringData putString_cache;
        /**
         * Head of the list for receivers that are neither pointers nor strings but are null; it is
         * never excluded, only dropped when generic takes over.
         */
        @UnsafeAccessedField @Child private PutNullData putNull_cache;
        /**
         * Head of the list used by the cached generic case; each entry also carries its own
         * profile state bit, and the list is discarded when the uncached generic case is
         * activated.
         */
        @UnsafeAccessedField @Child private PutGeneric0Data putGeneric0_cache;

        /**
         * Field accessors allow getVolatile and compareAndSet on the cache heads, so concurrent
         * specialization can prepend entries without losing another thread's insertion.
         */
        private static final InlineSupport.ReferenceField<PutPointerData> PUT_POINTER_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putPointer_cache", PutPointerData.class);
        private static final InlineSupport.ReferenceField<PutStringData> PUT_STRING_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putString_cache", PutStringData.class);
        private static final InlineSupport.ReferenceField<PutNullData> PUT_NULL_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putNull_cache", PutNullData.class);
        private static final InlineSupport.ReferenceField<PutGeneric0Data> PUT_GENERIC0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putGeneric0_cache", PutGeneric0Data.class);
        /**
         * Profile for putGeneric when called from a cached entry; the entry node itself is passed
         * as the profile's holder, because the bit lives in that entry.
         */
        private static final InlinedBranchProfile INLINED_PUT_GENERIC_EXCEPTION = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, PUT_GENERIC_STATE_UPDATER.subUpdater(0, 1)));
        /**
         * Profile for putGeneric on the uncached path; the holder is this node, and bit 7 is kept
         * by every state mask below so it survives cache resets.
         */
        private static final InlinedBranchProfile INLINED_PUT_GENERIC_BOUNDARY_EXCEPTION = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(7, 1)));

        private SerializeStringNodeGen(StringType type) {
            super(type);
        }

        /**
         * The fast path reads state_0_ once and checks the active specializations in fixed order;
         * the cache loops are unrolled for compilation, which is valid because each list is
         * bounded at three entries.
         */
        @ExplodeLoop
        @Override
        void execute(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            // 0b1011101 selects the five activation bits (1, 4, 8, 0x10, 0x40), leaving out both
            // excluded bits and the profile bit, so a node with only exclusions or profile state
            // still counts as uninitialized.
            if ((state & 0b1011101) != 0) {
                if ((state & 0b1) != 0) {
                    // Walks the pointer cache; an entry matches only if its library accepts this
                    // receiver and the receiver reports isPointer, so a pointer-like value whose
                    // library is not cached falls through to later cases or respecialization.
                    for (PutPointerData s0_ = this.putPointer_cache; s0_ != null; s0_ = s0_.next) {
                        // accepts must be checked first, because a cached library may only be used
                        // for receivers it was created for.
                        if ((s0_.interop.accepts(value)) && (s0_.interop.isPointer(value))) {
                            try {
                                putPointer(value, buffer, s0_.interop);
                                return;
                            } catch (UnsupportedMessageException ex) {
                                // The pointer specialization rewrites state, so compiled code that
                                // assumed the old state is invalidated before any write.
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                // Clears bit 1 (active) and sets bit 2 (excluded); for example
                                // state 0b1010001 becomes 0b1010010, and the excluded bit keeps
                                // executeAndSpecialize from ever reinstalling the pointer cache.
                                state = state & 0xfffffffe;
                                state = state | 0b10;
                                state_0_ = state;
                                // The whole pointer list is dropped, not just the failing entry,
                                // because the exclusion applies to the specialization as a whole.
                                this.putPointer_cache = null;
                                // Retrying the same value now skips the pointer case, so it is
                                // sent to putString, putNull or putGeneric instead of failing.
                                executeAndSpecialize(value, buffer);
                                return;
                            }
                        }
                    }
                }
                // The string guard repeats !isPointer so that a value both pointer and string
                // always prefers putPointer, even when the pointer list has no entry for its
                // library yet.
                if ((state & 0b10000) != 0) {
                    for (PutStringData s1_ = this.putString_cache; s1_ != null; s1_ = s1_.next) {
                        if ((s1_.interop.accepts(value)) && (!(s1_.interop.isPointer(value))) && (s1_.interop.isString(value))) {
                            try {
                                putString(value, buffer, s1_.interop);
                                return;
                            } catch (UnsupportedMessageException ex) {
                                // Same recovery as for pointers: bit 0x10 is cleared, 0x20 set,
                                // and the list dropped, so later calls skip putString permanently.
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                state = state & 0xffffffef;
                                state = state | 0b100000;
                                state_0_ = state;
                                this.putString_cache = null;
                                executeAndSpecialize(value, buffer);
                                return;
                            }
                        }
                    }
                }
                // Null is checked only after ruling out pointer and string, matching the order in
                // which executeAndSpecialize would choose; putNull has no exception path, so its
                // cache is never excluded.
                if ((state & 0b1000000) != 0) {
                    for (PutNullData s2_ = this.putNull_cache; s2_ != null; s2_ = s2_.next) {
                        if ((s2_.interop.accepts(value)) && (!(s2_.interop.isPointer(value))) && (!(s2_.interop.isString(value))) && (s2_.interop.isNull(value))) {
                            putNull(value, buffer, s2_.interop);
                            return;
                        }
                    }
                }
                // Cached generic entries check accepts only, taking any value type; this case is
                // active only after pointer, string and null caches were discarded.
                if ((state & 0b100) != 0) {
                    for (PutGeneric0Data s3_ = this.putGeneric0_cache; s3_ != null; s3_ = s3_.next) {
                        if ((s3_.interop.accepts(value))) {
                            // type.size is passed along with the entry node, which serves as
                            // holder of that entry's branch profile bit.
                            putGeneric(value, buffer, s3_.interop, s3_, this.type.size, INLINED_PUT_GENERIC_EXCEPTION);
                            return;
                        }
                    }
                }
                // Bit 8 means caches overflowed; every value goes through the boundary method with
                // an uncached library.
                if ((state & 0b1000) != 0) {
                    putGeneric1Boundary(state, value, buffer);
                    return;
                }
            }
            // Reached when no active case matched, including a value whose library is not in any
            // cache; respecializing changes the state, so compiled code is invalidated first.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(value, buffer);
        }

        /**
         * Kept out of compiled code; it uses getUncached, which looks up a library for each call.
         */
        @TruffleBoundary
        private void putGeneric1Boundary(int state, Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            // Uncached library calls report this node as their location through the encapsulating
            // node reference; the previous node is restored in finally even if putGeneric throws.
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                InteropLibrary interop = INTEROP_LIBRARY.getUncached(value);
                putGeneric(value, buffer, interop, this, this.type.size, INLINED_PUT_GENERIC_BOUNDARY_EXCEPTION);
            } finally {
                encapsulating_.set(prev_);
            }
        }

        /**
         * Activates one case and runs it, choosing pointer, then string, then null, then cached
         * generic, then uncached generic. A case is tried only when its guards hold and its list
         * is below three entries; otherwise the search moves on. It can recurse once per exclusion
         * after an UnsupportedMessageException.
         */
        @SuppressWarnings("static-method")
        private void executeAndSpecialize(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            // The pointer case is considered only when neither generic bit (0b1100) is set and
            // pointer has not been excluded (bit 2); once generic is active, the specific caches
            // are never rebuilt.
            if ((state & 0b1100) == 0 && (state & 0b10) == 0) {
                // The loop repeats only when compareAndSet loses to another thread that changed
                // the list head; each retry rereads the head and rescans.
                while (true) {
                    int count = 0;
                    // Volatile read so that an entry prepended by another thread is seen fully
                    // built before it is scanned.
                    PutPointerData s0_ = PUT_POINTER_CACHE_UPDATER.getVolatile(this);
                    PutPointerData s0_original = s0_;
                    // Counts the entries scanned; when none matches, count equals the list length,
                    // which then gates the cache limit.
                    while (s0_ != null) {
                        if ((s0_.interop.accepts(value)) && (s0_.interop.isPointer(value))) {
                            break;
                        }
                        s0_ = s0_.next;
                        count++;
                    }
                    if (s0_ == null) {
                        InteropLibrary interop__ = insert(INTEROP_LIBRARY.create(value));
                        // count < 3 caps the list at three entries: with entries A, B, C all
                        // rejecting the value, count is 3 and no fourth entry is made, so control
                        // passes to the next specialization and finally to generic.
                        if ((interop__.isPointer(value)) && count < 3) {
                            // The new entry becomes the head and links to the previously read
                            // head, so existing entries are kept.
                            s0_ = insert(new PutPointerData(s0_original));
                            Objects.requireNonNull(s0_.insert(interop__),
                                    "Specialization 'putPointer(Object, NativeArgumentBuffer, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s0_.interop = interop__;
                            // Fails if another thread changed the head since it was read; the new
                            // entry is then discarded and the whole scan runs again.
                            if (!PUT_POINTER_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                continue;
                            }
                            // The activation bit is set only after the entry is published, so the
                            // fast path never sees bit 1 with an empty list for this case.
                            state = state | 0b1;
                            state_0_ = state;
                        }
                    }
                    // s0_ is non-null either from a matching existing entry or a freshly inserted
                    // one; if the value is not a pointer or the list is full, it stays null and
                    // the string case is tried.
                    if (s0_ != null) {
                        try {
                            putPointer(value, buffer, s0_.interop);
                            return;
                        } catch (UnsupportedMessageException ex) {
                            // Excludes the pointer case as the fast path does, then recurses; the
                            // new state skips this block, so the recursion cannot loop on the same
                            // failure.
                            CompilerDirectives.transferToInterpreterAndInvalidate();
                            state = state_0_;
                            state = state & 0xfffffffe;
                            state = state | 0b10;
                            state_0_ = state;
                            this.putPointer_cache = null;
                            executeAndSpecialize(value, buffer);
                            return;
                        }
                    }
                    break;
                }
            }
            // String is blocked by either generic bit or its own exclusion bit 0x20; it is
            // otherwise independent of whether pointer was excluded.
            if ((state & 0b1100) == 0 && (state & 0b100000) == 0) {
                while (true) {
                    int count = 0;
                    PutStringData s1_ = PUT_STRING_CACHE_UPDATER.getVolatile(this);
                    PutStringData s1_original = s1_;
                    while (s1_ != null) {
                        if ((s1_.interop.accepts(value)) && (!(s1_.interop.isPointer(value))) && (s1_.interop.isString(value))) {
                            break;
                        }
                        s1_ = s1_.next;
                        count++;
                    }
                    if (s1_ == null) {
                        InteropLibrary interop__ = insert(INTEROP_LIBRARY.create(value));
                        // Guards copy the fast path's order: not a pointer, is a string, and the
                        // list below the limit.
                        if ((!(interop__.isPointer(value))) && (interop__.isString(value)) && count < 3) {
                            s1_ = insert(new PutStringData(s1_original));
                            Objects.requireNonNull(s1_.insert(interop__),
                                    "Specialization 'putString(Object, NativeArgumentBuffer, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s1_.interop = interop__;
                            if (!PUT_STRING_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                continue;
                            }
                            state = state | 0b10000;
                            state_0_ = state;
                        }
                    }
                    if (s1_ != null) {
                        try {
                            putString(value, buffer, s1_.interop);
                            return;
                        } catch (UnsupportedMessageException ex) {
                            CompilerDirectives.transferToInterpreterAndInvalidate();
                            state = state_0_;
                            state = state & 0xffffffef;
                            state = state | 0b100000;
                            state_0_ = state;
                            this.putString_cache = null;
                            executeAndSpecialize(value, buffer);
                            return;
                        }
                    }
                    break;
                }
            }
            // Null has no exclusion bit, so only the generic bits block it.
            if ((state & 0b1100) == 0) {
                while (true) {
                    int count = 0;
                    PutNullData s2_ = PUT_NULL_CACHE_UPDATER.getVolatile(this);
                    PutNullData s2_original = s2_;
                    while (s2_ != null) {
                        if ((s2_.interop.accepts(value)) && (!(s2_.interop.isPointer(value))) && (!(s2_.interop.isString(value))) && (s2_.interop.isNull(value))) {
                            break;
                        }
                        s2_ = s2_.next;
                        count++;
                    }
                    if (s2_ == null) {
                        InteropLibrary interop__ = insert(INTEROP_LIBRARY.create(value));
                        // A null value that is also a pointer or a string is never cached here; it
                        // was handled by the earlier cases.
                        if ((!(interop__.isPointer(value))) && (!(interop__.isString(value))) && (interop__.isNull(value)) && count < 3) {
                            s2_ = insert(new PutNullData(s2_original));
                            Objects.requireNonNull(s2_.insert(interop__),
                                    "Specialization 'putNull(Object, NativeArgumentBuffer, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s2_.interop = interop__;
                            if (!PUT_NULL_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                continue;
                            }
                            state = state | 0b1000000;
                            state_0_ = state;
                        }
                    }
                    if (s2_ != null) {
                        putNull(value, buffer, s2_.interop);
                        return;
                    }
                    break;
                }
            }
            // Node and size are collected so the call below can use the same arguments whether the
            // entry was found or newly made.
            Node s3_node__ = null;
            int s3_size__ = 0;
            // The cached generic case is skipped once uncached generic (bit 8) is active, because
            // that case discards the generic list.
            if ((state & 0b1000) == 0) {
                while (true) {
                    int count = 0;
                    PutGeneric0Data s3_ = PUT_GENERIC0_CACHE_UPDATER.getVolatile(this);
                    PutGeneric0Data s3_original__ = s3_;
                    while (s3_ != null) {
                        if ((s3_.interop.accepts(value))) {
                            s3_node__ = s3_;
                            s3_size__ = this.type.size;
                            break;
                        }
                        s3_ = s3_.next;
                        count++;
                    }
                    // Unlike the specific cases, any receiver qualifies, so a new entry is made
                    // whenever none accepted the value and fewer than three exist.
                    if (s3_ == null && count < 3) {
                        s3_ = insert(new PutGeneric0Data(s3_original__));
                        // The library is inserted under the entry node rather than under this
                        // node, making it a child of the entry that holds it.
                        InteropLibrary interop__ = s3_.insert(INTEROP_LIBRARY.create(value));
                        Objects.requireNonNull(interop__,
                                "Specialization 'putGeneric(Object, NativeArgumentBuffer, InteropLibrary, Node, int, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s3_.interop = interop__;
                        s3_node__ = s3_;
                        s3_size__ = this.type.size;
                        // On a lost race the entry is abandoned and the scan rereads the head; the
                        // specific caches are left alone until the insertion succeeds.
                        if (!PUT_GENERIC0_CACHE_UPDATER.compareAndSet(this, s3_original__, s3_)) {
                            continue;
                        }
                        // Generic supersedes pointer, string and null, so their lists are released
                        // and later values go straight to the generic cache.
                        this.putPointer_cache = null;
                        this.putString_cache = null;
                        this.putNull_cache = null;
                        // 0xffffffae clears bits 1, 0x10 and 0x40; for state 0b1010001 the result
                        // is 0, then 0b100 is set, and exclusion bits and the profile bit 0x80
                        // survive.
                        state = state & 0xffffffae;
                        state = state | 0b100;
                        state_0_ = state;
                    }
                    // s3_ is still null only when the list already holds three entries and none
                    // accepts the value, which leads to the uncached path below.
                    if (s3_ != null) {
                        putGeneric(value, buffer, s3_.interop, s3_node__, s3_size__, INLINED_PUT_GENERIC_EXCEPTION);
                        return;
                    }
                    break;
                }
            }
            // Final fallback: every list is released and bit 8 set, so from now on the fast path
            // calls the boundary method for every value.
            InteropLibrary interop = null;
            Node uncached_node__ = null;
            int uncached_size__ = 0;
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                interop = INTEROP_LIBRARY.getUncached(value);
                uncached_node__ = this;
                uncached_size__ = this.type.size;
                // Releasing all four lists leaves no cached library; in particular the generic
                // list must go, because bit 4 is cleared and the fast path would otherwise never
                // use it.
                this.putPointer_cache = null;
                this.putString_cache = null;
                this.putNull_cache = null;
                this.putGeneric0_cache = null;
                // 0xffffffaa clears bits 1, 4, 0x10 and 0x40 but keeps exclusions and bit 0x80;
                // for example 0x26 becomes 0x22, then 0x2A after setting bit 8.
                state = state & 0xffffffaa;
                state = state | 0b1000;
                state_0_ = state;
                // Runs under the encapsulating node set above, as the uncached library requires a
                // current node for its location.
                putGeneric(value, buffer, interop, uncached_node__, uncached_size__, INLINED_PUT_GENERIC_BOUNDARY_EXCEPTION);
            } finally {
                encapsulating_.set(prev_);
            }
        }

        /**
         * Reports the node's polymorphism from the activation bits and the lengths of the cache
         * lists.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            // No activation bit set means the node has not specialized yet, even if exclusion or
            // profile bits are set.
            if ((state & 0b1011101) == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // x & (x - 1) is zero only when x has a single set bit: for 0b10000 it gives 0,
                // for 0b10001 it gives 0b10000. One active case with at most one entry in every
                // list is monomorphic.
                if (((state & 0b1011101) & ((state & 0b1011101) - 1)) == 0) {
                    PutPointerData s0_ = this.putPointer_cache;
                    if ((s0_ == null || s0_.next == null)) {
                        PutStringData s1_ = this.putString_cache;
                        if ((s1_ == null || s1_.next == null)) {
                            PutNullData s2_ = this.putNull_cache;
                            if ((s2_ == null || s2_.next == null)) {
                                PutGeneric0Data s3_ = this.putGeneric0_cache;
                                if ((s3_ == null || s3_.next == null)) {
                                    return NodeCost.MONOMORPHIC;
                                }
                            }
                        }
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Only way to get an instance; the constructor is private. The result is never null.
         */
        @NeverDefault
        public static SerializeStringNode create(StringType type) {
            return new SerializeStringNodeGen(type);
        }

        /**
         * One cache entry for the pointer case: a receiver-specific library plus a link to the
         * older entry. It cannot be replaced and reports no cost of its own.
         */
        @GeneratedBy(SerializeStringNode.class)
        @DenyReplace
        private static final class PutPointerData extends Node implements SpecializationDataNode {

            /**
             * Link toward older entries; the list is only ever prepended, so the head is the
             * newest entry.
             */
            @Child PutPointerData next;
            @Child InteropLibrary interop;

            PutPointerData(PutPointerData next) {
                this.next = next;
            }

            /**
             * Entries report NONE so that cost is reported by the owning node's getCost.
             */
            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        @GeneratedBy(SerializeStringNode.class)
        @DenyReplace
        private static final class PutStringData extends Node implements SpecializationDataNode {

            @Child PutStringData next;
            @Child InteropLibrary interop;

            PutStringData(PutStringData next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        @GeneratedBy(SerializeStringNode.class)
        @DenyReplace
        private static final class PutNullData extends Node implements SpecializationDataNode {

            @Child PutNullData next;
            @Child InteropLibrary interop;

            PutNullData(PutNullData next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * Cache entry for the generic case; besides the library it carries a private state field
         * used by the inlined branch profile.
         */
        @GeneratedBy(SerializeStringNode.class)
        @DenyReplace
        private static final class PutGeneric0Data extends Node implements SpecializationDataNode {

            /**
             * Returns a lookup created inside this class, which can reach the private
             * putGeneric0_state_0_ field, so the outer class can build its StateField over it.
             */
            private static MethodHandles.Lookup lookup() {
                return MethodHandles.lookup();
            }

            @Child PutGeneric0Data next;
            /**
             * Bit 0 holds the exception branch profile for calls made through this entry; it is
             * written through PUT_GENERIC_STATE_UPDATER, not directly.
             */
            @CompilationFinal @UnsafeAccessedField private int putGeneric0_state_0_;
            @Child InteropLibrary interop;

            PutGeneric0Data(PutGeneric0Data next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

    }

    /**
     * Dispatches every value to putObject, with up to three receiver-specific interop libraries
     * and then an uncached library.
     */
    @GeneratedBy(SerializeNullableNode.class)
    static final class SerializeNullableNodeGen extends SerializeNullableNode {

        /**
         * Bit 1 means the cached list is active, bit 2 means the uncached fallback replaced it.
         */
        @CompilationFinal private int state_0_;
        /**
         * Head of the cache list; newest entry first, at most three entries.
         */
        @Child @UnsafeAccessedField private PutObject0Data putObject0_cache;

        /**
         * Gives getVolatile and compareAndSet on the cache head for lock-free prepending.
         */
        private static final InlineSupport.ReferenceField<PutObject0Data> PUT_OBJECT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putObject0_cache", PutObject0Data.class);

        private SerializeNullableNodeGen(NullableType type) {
            super(type);
        }

        /**
         * Tries the cached libraries, then the uncached boundary, and respecializes when neither
         * is active or no cached library accepts the value.
         */
        @ExplodeLoop
        @Override
        void execute(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            // Zero state means no specialization has run yet, so the node goes directly to
            // specialization.
            if (state != 0) {
                if ((state & 0b1) != 0) {
                    for (PutObject0Data s0_ = this.putObject0_cache; s0_ != null; s0_ = s0_.next) {
                        if ((s0_.interop.accepts(value))) {
                            putObject(value, buffer, s0_.interop);
                            return;
                        }
                    }
                }
                // Once bit 2 is set, bit 1 has been cleared, so this is the only path taken.
                if ((state & 0b10) != 0) {
                    putObject1Boundary(state, value, buffer);
                    return;
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(value, buffer);
        }

        /**
         * Out of compiled code; looks up an uncached library per call and sets this node as the
         * encapsulating node for its duration.
         */
        @TruffleBoundary
        private void putObject1Boundary(int state, Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                InteropLibrary interop = INTEROP_LIBRARY.getUncached(value);
                putObject(value, buffer, interop);
            } finally {
                encapsulating_.set(prev_);
            }
        }

        /**
         * Adds a cache entry for a new receiver while fewer than three exist; otherwise switches
         * permanently to the uncached library.
         */
        @SuppressWarnings("static-method")
        private void executeAndSpecialize(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            // When the uncached case is active the cache is never rebuilt.
            if ((state & 0b10) == 0) {
                while (true) {
                    int count = 0;
                    PutObject0Data s0_ = PUT_OBJECT0_CACHE_UPDATER.getVolatile(this);
                    PutObject0Data s0_original_ = s0_;
                    // Stops at the first entry whose library accepts the value; count then holds
                    // how many entries were passed.
                    while (s0_ != null && !s0_.interop.accepts(value)) {
                        s0_ = s0_.next;
                        count++;
                    }
                    // A fourth receiver kind (count reaching 3) skips entry creation and leads to
                    // the uncached case below.
                    if (s0_ == null && count < 3) {
                        s0_ = insert(new PutObject0Data(s0_original_));
                        InteropLibrary interop__ = s0_.insert(INTEROP_LIBRARY.create(value));
                        Objects.requireNonNull(interop__,
                                "Specialization 'putObject(Object, NativeArgumentBuffer, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s0_.interop = interop__;
                        // A lost race rereads the head and scans again, so an entry added by
                        // another thread for the same receiver may now match.
                        if (!PUT_OBJECT0_CACHE_UPDATER.compareAndSet(this, s0_original_, s0_)) {
                            continue;
                        }
                        state = state | 0b1;
                        state_0_ = state;
                    }
                    if (s0_ != null) {
                        putObject(value, buffer, s0_.interop);
                        return;
                    }
                    break;
                }
            }
            InteropLibrary interop = null;
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                interop = INTEROP_LIBRARY.getUncached(value);
                // The list is released and bit 1 cleared, so the fast path no longer scans stale
                // entries.
                this.putObject0_cache = null;
                // For example state 0b1 becomes 0b0, then 0b10.
                state = state & 0xfffffffe;
                state = state | 0b10;
                state_0_ = state;
                putObject(value, buffer, interop);
            } finally {
                encapsulating_.set(prev_);
            }
        }

        /**
         * Monomorphic when a single bit is set and the list has at most one entry; both bits can
         * never be set together in the shown transitions.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // Single-bit test: 0b1 and 0b10 pass, 0b11 would not.
                if ((state & (state - 1)) == 0) {
                    PutObject0Data s0_ = this.putObject0_cache;
                    if ((s0_ == null || s0_.next == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static SerializeNullableNode create(NullableType type) {
            return new SerializeNullableNodeGen(type);
        }

        @GeneratedBy(SerializeNullableNode.class)
        @DenyReplace
        private static final class PutObject0Data extends Node implements SpecializationDataNode {

            @Child PutObject0Data next;
            @Child InteropLibrary interop;

            PutObject0Data(PutObject0Data next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

    }

    /**
     * Dispatches values reporting isSerializable to doSerializable, with cached
     * SerializableLibrary instances and then the uncached library. A value that is not
     * serializable is rejected with UnsupportedSpecializationException.
     */
    @GeneratedBy(SerializeSerializableNode.class)
    static final class SerializeSerializableNodeGen extends SerializeSerializableNode {

        @CompilationFinal private int state_0_;
        @Child @UnsafeAccessedField private SerializableData serializable0_cache;

        /**
         * Accessor for lock-free prepending to the serializable cache list.
         */
        private static final InlineSupport.ReferenceField<SerializableData> SERIALIZABLE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "serializable0_cache",
                        SerializableData.class);

        private SerializeSerializableNodeGen(CachedTypeInfo type) {
            super(type);
        }

        /**
         * Unlike the other nodes, the uncached branch carries a guard: the uncached library's
         * isSerializable must hold, or control falls to respecialization, which throws for such
         * values.
         */
        @ExplodeLoop
        @Override
        void execute(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0) {
                if ((state & 0b1) != 0) {
                    for (SerializableData s0_ = this.serializable0_cache; s0_ != null; s0_ = s0_.next) {
                        // Both accepts and isSerializable must hold; a receiver accepted but not
                        // serializable is not handled by this entry.
                        if ((s0_.serialize.accepts(value)) && (s0_.serialize.isSerializable(value))) {
                            doSerializable(value, buffer, s0_.serialize);
                            return;
                        }
                    }
                }
                // The guard runs here in compiled code, so the uncached library is fetched inside
                // an encapsulating node scope that is restored in finally.
                if ((state & 0b10) != 0) {
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        SerializableLibrary serializeLib = (SERIALIZABLE_LIBRARY.getUncached());
                        // Only the serialization itself crosses into the boundary method; the
                        // guard check stays on this side.
                        if ((serializeLib.isSerializable(value))) {
                            serializable1Boundary(state, value, buffer);
                            return;
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(value, buffer);
        }

        /**
         * Fetches the uncached library again because it cannot be passed across the boundary call
         * as a cached value.
         */
        @TruffleBoundary
        private void serializable1Boundary(int state, Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            SerializableLibrary serializeLib = (SERIALIZABLE_LIBRARY.getUncached());
            doSerializable(value, buffer, serializeLib);
        }

        /**
         * Caches a library for a new serializable receiver while fewer than three exist; otherwise
         * uses the uncached library, and throws when the value is not serializable.
         */
        @SuppressWarnings("static-method")
        private void executeAndSpecialize(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            if ((state & 0b10) == 0) {
                while (true) {
                    int count = 0;
                    SerializableData s0_ = SERIALIZABLE_CACHE_UPDATER.getVolatile(this);
                    SerializableData s0_original_ = s0_;
                    while (s0_ != null) {
                        if ((s0_.serialize.accepts(value)) && (s0_.serialize.isSerializable(value))) {
                            break;
                        }
                        s0_ = s0_.next;
                        count++;
                    }
                    if (s0_ == null) {
                        SerializableLibrary serializeLib = insert(SERIALIZABLE_LIBRARY.create(value));
                        // A non-serializable value leaves s0_ null, so it reaches the uncached
                        // check and then the exception.
                        if ((serializeLib.isSerializable(value)) && count < 3) {
                            s0_ = insert(new SerializableData(s0_original_));
                            Objects.requireNonNull(s0_.insert(serializeLib),
                                    "Specialization 'doSerializable(Object, NativeArgumentBuffer, SerializableLibrary)' cache 'serialize' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s0_.serialize = serializeLib;
                            if (!SERIALIZABLE_CACHE_UPDATER.compareAndSet(this, s0_original_, s0_)) {
                                continue;
                            }
                            state = state | 0b1;
                            state_0_ = state;
                        }
                    }
                    if (s0_ != null) {
                        doSerializable(value, buffer, s0_.serialize);
                        return;
                    }
                    break;
                }
            }
            // Fallback case: only taken if the uncached library confirms the value is
            // serializable.
            SerializableLibrary serializeLib = null;
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                serializeLib = (SERIALIZABLE_LIBRARY.getUncached());
                // The cache is released and bit 1 replaced by bit 2 only after the guard passes,
                // so a non-serializable value leaves the state unchanged.
                if (serializeLib.isSerializable(value)) {
                    this.serializable0_cache = null;
                    state = state & 0xfffffffe;
                    state = state | 0b10;
                    state_0_ = state;
                    doSerializable(value, buffer, serializeLib);
                    return;
                }
            } finally {
                encapsulating_.set(prev_);
            }
            // Reached for values no case accepts; the exception carries this node and both
            // arguments.
            throw new UnsupportedSpecializationException(this, null, new Object[]{value, buffer});
        }

        /**
         * Monomorphic when exactly one bit is set and the cache list has at most one entry.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0) {
                    SerializableData s0_ = this.serializable0_cache;
                    if ((s0_ == null || s0_.next == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static SerializeSerializableNode create(CachedTypeInfo type) {
            return new SerializeSerializableNodeGen(type);
        }

        /**
         * Cache entry pairing a receiver-specific SerializableLibrary with the next older entry.
         */
        @GeneratedBy(SerializeSerializableNode.class)
        @DenyReplace
        private static final class SerializableData extends Node implements SpecializationDataNode {

            @Child SerializableData next;
            @Child SerializableLibrary serialize;

            SerializableData(SerializableData next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

    }

    /**
     * Chooses among doHostObject for host objects whose unwrapped object has a type tag, doArray
     * for values with a tag, and doInteropObject for everything else. The last uses a lazily
     * created SerializePointerNodeGen child; there are no per-receiver caches here.
     */
    @GeneratedBy(SerializeArrayNode.class)
    static final class SerializeArrayNodeGen extends SerializeArrayNode {

        /**
         * Bit 1 host-object case, bit 2 array case, bit 4 fallback case; bits are only ever added.
         */
        @CompilationFinal private int state_0_;
        /**
         * Created on first use of the fallback; the fast path checks it for null as well as
         * checking bit 4.
         */
        @Child private SerializePointerNode fallbackSerialize_;

        private SerializeArrayNodeGen(ArrayType type) {
            super(type);
        }

        // True when neither the host object nor the array specialization applies.
        private boolean fallbackGuard_(int state, Object value, NativeArgumentBuffer buffer) {
            // The host-object check is repeated only when that case is not active; if it is
            // active, execute already returned for matching values, so rechecking would be
            // redundant.
            if ((state & 0b1) == 0) {
                if (isHostObject(value)) {
                    if (getTypeTag.execute(asHostObject(value)) != null) {
                        return false;
                    }
                }
            }
            // Same idea for the array case: an inactive case that would match must go to
            // respecialization, not to the fallback.
            if ((state & 0b10) == 0) {
                if (getTypeTag.execute(value) != null) {
                    return false;
                }
            }
            // For example with only bit 4 set, a tagged array fails this guard, so execute
            // respecializes and activates bit 2 instead of treating the array as an interop
            // object.
            return true;
        }

        /**
         * Tries the active cases in priority order, host object then array then fallback, and
         * respecializes when none applies.
         */
        @Override
        void execute(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            if (state != 0) {
                // The type tag is computed from the unwrapped host object; a host object without a
                // tag continues to the array check on the original value.
                if ((state & 0b1) != 0 && (isHostObject(value))) {
                    Object hostObject = asHostObject(value);
                    TypeTag tag = getTypeTag.execute(hostObject);
                    if (tag != null) {
                        doHostObject(value, buffer, hostObject, tag);
                        return;
                    }
                }
                if ((state & 0b10) != 0) {
                    TypeTag localTag = getTypeTag.execute(value);
                    if (localTag != null) {
                        doArray(value, buffer, localTag);
                        return;
                    }
                }
                // Guarded by fallbackGuard_, so the fallback never claims a value that an inactive
                // case would accept.
                if ((state & 0b100) != 0) {
                    SerializePointerNode serialize = this.fallbackSerialize_;
                    // The null check covers a thread that sees bit 4 before the child field write.
                    if (serialize != null && fallbackGuard_(state, value, buffer)) {
                        doInteropObject(value, buffer, serialize);
                        return;
                    }
                }
            }
            // No active case matched, so compiled code is invalidated before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(value, buffer);
        }

        /**
         * Evaluates the cases in the same priority as execute without consulting state, activates
         * the first that applies and runs it.
         */
        @SuppressWarnings("static-method")
        private void executeAndSpecialize(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            TypeTag localTag;
            Object hostObject = null;
            // Host objects are tried first; a host object whose unwrapped object has no tag is
            // then tried as an array itself.
            if ((isHostObject(value))) {
                hostObject = asHostObject(value);
                localTag = getTypeTag.execute(hostObject);
                if (localTag != null) {
                    state |= 0b1;
                    state_0_ = state;
                    doHostObject(value, buffer, hostObject, localTag);
                    return;
                }
            }
            // Resets the tag so the host-object result cannot leak into the array test.
            localTag = null;
            localTag = getTypeTag.execute(value);
            if (localTag != null) {
                state |= 0b10;
                state_0_ = state;
                doArray(value, buffer, localTag);
                return;
            }
            // A new SerializePointerNodeGen is built for the same type and adopted as a child.
            SerializePointerNode serialize = insert(SerializePointerNodeGen.create(type));
            Objects.requireNonNull(serialize,
                    "Specialization 'doInteropObject(Object, NativeArgumentBuffer, SerializePointerNode)' cache 'serialize' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            // Store-store fence so another thread reading fallbackSerialize_ never sees the child
            // before its construction is visible.
            VarHandle.storeStoreFence();
            fallbackSerialize_ = serialize;
            // The bit is written after the child field, so a reader that sees bit 4 normally finds
            // the child set.
            state |= 0b100;
            state_0_ = state;
            doInteropObject(value, buffer, serialize);
        }

        /**
         * No caches here, so cost depends only on how many case bits are set.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // One bit means one case: 0b10 is monomorphic, 0b110 polymorphic.
                if ((state & (state - 1)) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static SerializeArrayNode create(ArrayType type) {
            return new SerializeArrayNodeGen(type);
        }

    }

    /**
     * Dispatches a value to putPointer, putNull or putGeneric with the same caching, exclusion and
     * fallback scheme as the string node, without a string case.
     */
    @GeneratedBy(SerializePointerNode.class)
    static final class SerializePointerNodeGen extends SerializePointerNode {

        /**
         * Binds the per-entry profile bit to bit 0 of PutGeneric0Data's state field.
         */
        private static final InlineSupport.StateField PUT_GENERIC_STATE_UPDATER = InlineSupport.StateField.create(PutGeneric0Data.lookup(), "putGeneric0_state_0_");
        /**
         * Gives the boundary profile access to state_0_, where it occupies bit 5.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /*
         * Bits: 1 pointer cache, 2 pointer excluded, 4 generic cache, 8 generic uncached,
         * 0x10 null cache.
         */
        @CompilationFinal @UnsafeAccessedField private int state_0_;
        /**
         * Entries for receivers reporting isPointer; cleared on exclusion or when generic takes
         * over.
         */
        @Child @UnsafeAccessedField private PutPointerData putPointer_cache;
        /**
         * Entries for receivers that are not pointers but are null.
         */
        @Child @UnsafeAccessedField private PutNullData putNull_cache;
        /**
         * Cached generic entries, each with its own profile state; released when the uncached case
         * is activated.
         */
        @Child @UnsafeAccessedField private PutGeneric0Data putGeneric0_cache;

        /**
         * Accessors for lock-free prepending to each of the three cache lists.
         */
        private static final InlineSupport.ReferenceField<PutPointerData> PUT_POINTER_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putPointer_cache", PutPointerData.class);
        private static final InlineSupport.ReferenceField<PutNullData> PUT_NULL_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putNull_cache", PutNullData.class);
        private static final InlineSupport.ReferenceField<PutGeneric0Data> PUT_GENERIC0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "putGeneric0_cache",
                        PutGeneric0Data.class);
        /**
         * Profile used by cached putGeneric calls; the entry node is its holder.
         */
        private static final InlinedBranchProfile INLINED_PUT_GENERIC_EXCEPTION = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class,
                        PUT_GENERIC_STATE_UPDATER.subUpdater(0, 1)));
        /**
         * Profile used on the uncached path, held in bit 5 of this node's state, which every clear
         * mask preserves.
         */
        private static final InlinedBranchProfile INLINED_PUT_GENERIC_BOUNDARY_EXCEPTION = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class,
                        STATE_UPDATER.subUpdater(5, 1)));

        private SerializePointerNodeGen(CachedTypeInfo type) {
            super(type);
        }

        /**
         * Tries pointer, null, cached generic and uncached generic in that order; cache loops are
         * unrolled since each list holds at most three entries.
         */
        @ExplodeLoop
        @Override
        void execute(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            // 0b11101 selects the four activation bits, leaving out the pointer exclusion bit 2
            // and the profile bit 0x20.
            if ((state & 0b11101) != 0) {
                if ((state & 0b1) != 0) {
                    for (PutPointerData s0_ = this.putPointer_cache; s0_ != null; s0_ = s0_.next) {
                        if ((s0_.interop.accepts(value)) && (s0_.interop.isPointer(value))) {
                            try {
                                putPointer(value, buffer, s0_.interop);
                                return;
                            } catch (UnsupportedMessageException ex_) {
                                // putPointer failed: the pointer case is excluded for good and the
                                // value retried without it.
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                state = state_0_;
                                // Clears bit 1 and sets bit 2; for example 0b10001 becomes
                                // 0b10010.
                                state = state & 0xfffffffe;
                                state = state | 0b10;
                                state_0_ = state;
                                this.putPointer_cache = null;
                                executeAndSpecialize(value, buffer);
                                return;
                            }
                        }
                    }
                }
                if ((state & 0b10000) != 0) {
                    for (PutNullData s1_ = this.putNull_cache; s1_ != null; s1_ = s1_.next) {
                        // Null is handled here only for non-pointer values, matching the order
                        // used during specialization.
                        if ((s1_.interop.accepts(value)) && (!(s1_.interop.isPointer(value))) && (s1_.interop.isNull(value))) {
                            putNull(value, buffer, s1_.interop);
                            return;
                        }
                    }
                }
                // Cached generic accepts any receiver its library accepts.
                if ((state & 0b100) != 0) {
                    for (PutGeneric0Data s2_ = this.putGeneric0_cache; s2_ != null; s2_ = s2_.next) {
                        if ((s2_.interop.accepts(value))) {
                            putGeneric(value, buffer, s2_.interop, s2_, this.type.size, INLINED_PUT_GENERIC_EXCEPTION);
                            return;
                        }
                    }
                }
                // After overflow every value goes through the boundary with an uncached library.
                if ((state & 0b1000) != 0) {
                    putGeneric1Boundary(state, value, buffer);
                    return;
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(value, buffer);
        }

        @TruffleBoundary
        private void putGeneric1Boundary(int state, Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                InteropLibrary interop = INTEROP_LIBRARY.getUncached(value);
                putGeneric(value, buffer, interop, this, this.type.size, INLINED_PUT_GENERIC_BOUNDARY_EXCEPTION);
            } finally {
                encapsulating_.set(prev_);
            }
        }

        /**
         * Activates one case in order: pointer, null, cached generic, uncached generic. Each later
         * case is reached when the earlier ones' guards fail or their lists are full.
         */
        @SuppressWarnings("static-method")
        private void executeAndSpecialize(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            int state = state_0_;
            // Pointer is blocked by either generic bit or by its exclusion bit 2.
            if ((state & 0b1100) == 0 && (state & 0b10) == 0) {
                while (true) {
                    int count = 0;
                    PutPointerData s0_ = PUT_POINTER_CACHE_UPDATER.getVolatile(this);
                    PutPointerData s0_original_ = s0_;
                    while (s0_ != null) {
                        if ((s0_.interop.accepts(value)) && (s0_.interop.isPointer(value))) {
                            break;
                        }
                        s0_ = s0_.next;
                        count++;
                    }
                    if (s0_ == null) {
                        InteropLibrary interop__ = insert(INTEROP_LIBRARY.create(value));
                        // Three entries already present (count 3) means no fourth; the value then
                        // goes to the null or generic case.
                        if ((interop__.isPointer(value)) && count < 3) {
                            s0_ = insert(new PutPointerData(s0_original_));
                            Objects.requireNonNull(s0_.insert(interop__),
                                    "Specialization 'putPointer(Object, NativeArgumentBuffer, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s0_.interop = interop__;
                            // A lost race discards the new entry and rescans from the fresh head.
                            if (!PUT_POINTER_CACHE_UPDATER.compareAndSet(this, s0_original_, s0_)) {
                                continue;
                            }
                            state = state | 0b1;
                            state_0_ = state;
                        }
                    }
                    if (s0_ != null) {
                        try {
                            putPointer(value, buffer, s0_.interop);
                            return;
                        } catch (UnsupportedMessageException ex_) {
                            // Exclusion and retry as in the fast path; the recursion skips the
                            // pointer block because bit 2 is now set.
                            CompilerDirectives.transferToInterpreterAndInvalidate();
                            state = state_0_;
                            state = state & 0xfffffffe;
                            state = state | 0b10;
                            state_0_ = state;
                            this.putPointer_cache = null;
                            executeAndSpecialize(value, buffer);
                            return;
                        }
                    }
                    break;
                }
            }
            // Null is blocked only by the generic bits; it has no exclusion bit.
            if ((state & 0b1100) == 0) {
                while (true) {
                    int count = 0;
                    PutNullData s1_ = PUT_NULL_CACHE_UPDATER.getVolatile(this);
                    PutNullData s1_original_ = s1_;
                    while (s1_ != null) {
                        if ((s1_.interop.accepts(value)) && (!(s1_.interop.isPointer(value))) && (s1_.interop.isNull(value))) {
                            break;
                        }
                        s1_ = s1_.next;
                        count++;
                    }
                    if (s1_ == null) {
                        InteropLibrary interop__ = insert(INTEROP_LIBRARY.create(value));
                        // A null value that is also a pointer was handled above and is not cached
                        // here.
                        if ((!(interop__.isPointer(value))) && (interop__.isNull(value)) && count < 3) {
                            s1_ = insert(new PutNullData(s1_original_));
                            Objects.requireNonNull(s1_.insert(interop__),
                                    "Specialization 'putNull(Object, NativeArgumentBuffer, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s1_.interop = interop__;
                            if (!PUT_NULL_CACHE_UPDATER.compareAndSet(this, s1_original_, s1_)) {
                                continue;
                            }
                            state = state | 0b10000;
                            state_0_ = state;
                        }
                    }
                    if (s1_ != null) {
                        putNull(value, buffer, s1_.interop);
                        return;
                    }
                    break;
                }
            }
            Node s2_node__ = null;
            int s2_size__ = 0;
            // Skipped when uncached generic is active, since that case discards the generic list.
            if ((state & 0b1000) == 0) {
                while (true) {
                    int count = 0;
                    PutGeneric0Data s2_ = PUT_GENERIC0_CACHE_UPDATER.getVolatile(this);
                    PutGeneric0Data s2_original__ = s2_;
                    while (s2_ != null) {
                        if ((s2_.interop.accepts(value))) {
                            s2_node__ = s2_;
                            s2_size__ = this.type.size;
                            break;
                        }
                        s2_ = s2_.next;
                        count++;
                    }
                    // Any non-accepted receiver gets a new entry while fewer than three exist.
                    if (s2_ == null && count < 3) {
                        s2_ = insert(new PutGeneric0Data(s2_original__));
                        InteropLibrary interop__ = s2_.insert(INTEROP_LIBRARY.create(value));
                        Objects.requireNonNull(interop__,
                                "Specialization 'putGeneric(Object, NativeArgumentBuffer, InteropLibrary, Node, int, InlinedBranchProfile)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        s2_.interop = interop__;
                        s2_node__ = s2_;
                        s2_size__ = this.type.size;
                        if (!PUT_GENERIC0_CACHE_UPDATER.compareAndSet(this, s2_original__, s2_)) {
                            continue;
                        }
                        // Generic supersedes pointer and null, so their lists are released once
                        // the new entry is published.
                        this.putPointer_cache = null;
                        this.putNull_cache = null;
                        // 0xffffffee clears bits 1 and 0x10; for example 0b10001 becomes 0, then
                        // 0b100, keeping bit 2 and the profile bit 0x20.
                        state = state & 0xffffffee;
                        state = state | 0b100;
                        state_0_ = state;
                    }
                    if (s2_ != null) {
                        putGeneric(value, buffer, s2_.interop, s2_node__, s2_size__, INLINED_PUT_GENERIC_EXCEPTION);
                        return;
                    }
                    break;
                }
            }
            // Final fallback: every cache is dropped and bit 8 set, so all later values use the
            // boundary path.
            InteropLibrary interop = null;
            Node uncached_node__ = null;
            int uncached_size__ = 0;
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                interop = INTEROP_LIBRARY.getUncached(value);
                uncached_node__ = this;
                uncached_size__ = this.type.size;
                this.putPointer_cache = null;
                this.putNull_cache = null;
                this.putGeneric0_cache = null;
                // 0xffffffea clears bits 1, 4 and 0x10 but keeps 2 and 0x20; for example 0x26
                // becomes 0x22, then 0x2A.
                state = state & 0xffffffea;
                state = state | 0b1000;
                state_0_ = state;
                putGeneric(value, buffer, interop, uncached_node__, uncached_size__, INLINED_PUT_GENERIC_BOUNDARY_EXCEPTION);
            } finally {
                encapsulating_.set(prev_);
            }
        }

        /**
         * Same cost rule as the string node, over four activation bits and three lists.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if ((state & 0b11101) == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // One active case whose list has at most one entry is monomorphic; any second bit
                // or second entry makes it polymorphic.
                if (((state & 0b11101) & ((state & 0b11101) - 1)) == 0) {
                    PutPointerData s0_ = this.putPointer_cache;
                    if ((s0_ == null || s0_.next == null)) {
                        PutNullData s1_ = this.putNull_cache;
                        if ((s1_ == null || s1_.next == null)) {
                            PutGeneric0Data s2_ = this.putGeneric0_cache;
                            if ((s2_ == null || s2_.next == null)) {
                                return NodeCost.MONOMORPHIC;
                            }
                        }
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static SerializePointerNode create(CachedTypeInfo type) {
            return new SerializePointerNodeGen(type);
        }

        /**
         * Pointer cache entry: receiver-specific library plus link to the older entry; cost NONE
         * so the owner reports cost.
         */
        @GeneratedBy(SerializePointerNode.class)
        @DenyReplace
        private static final class PutPointerData extends Node implements SpecializationDataNode {

            @Child PutPointerData next;
            @Child InteropLibrary interop;

            PutPointerData(PutPointerData next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * Null cache entry with the same shape as the pointer entry.
         */
        @GeneratedBy(SerializePointerNode.class)
        @DenyReplace
        private static final class PutNullData extends Node implements SpecializationDataNode {

            @Child PutNullData next;
            @Child InteropLibrary interop;

            PutNullData(PutNullData next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * Generic cache entry; its lookup method lets the outer class reach the private profile
         * state field.
         */
        @GeneratedBy(SerializePointerNode.class)
        @DenyReplace
        private static final class PutGeneric0Data extends Node implements SpecializationDataNode {

            private static MethodHandles.Lookup lookup() {
                return MethodHandles.lookup();
            }

            @Child PutGeneric0Data next;
            /**
             * Bit 0 is this entry's exception profile, written only through
             * PUT_GENERIC_STATE_UPDATER.
             */
            @CompilationFinal @UnsafeAccessedField private int putGeneric0_state_0_;
            @Child InteropLibrary interop;

            PutGeneric0Data(PutGeneric0Data next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

    }

    /**
     * Sends double[] values to doDoubleArray and all others to doOther, activating each case on
     * first need.
     */
    @GeneratedBy(GetDoubleArrayTagNode.class)
    static final class GetDoubleArrayTagNodeGen extends GetDoubleArrayTagNode {

        @CompilationFinal private int state_0_;

        private GetDoubleArrayTagNodeGen() {
        }

        /**
         * Returns false for a double[] while the double[] case is inactive, so such a value
         * respecializes instead of reaching doOther.
         */
        private boolean fallbackGuard_(int state, Object value) {
            if ((state & 0b1) == 0 && (value instanceof double[])) {
                return false;
            }
            return true;
        }

        /**
         * Checks the double[] case first; doOther is used only for values the guard lets through.
         */
        @Override
        TypeTag execute(Object value) {
            int state = state_0_;
            if (state != 0) {
                if ((state & 0b1) != 0 && (value instanceof double[])) {
                    double[] doubleValue = (double[]) value;
                    return doDoubleArray(doubleValue);
                }
                // Example: state 0b10 after an Object; a later double[] fails the guard,
                // respecializes, and state becomes 0b11.
                if ((state & 0b10) != 0 && fallbackGuard_(state, value)) {
                    return doOther(value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Picks the case by instanceof alone, adds its bit to the state and runs it.
         */
        @SuppressWarnings("static-method")
        private TypeTag executeAndSpecialize(Object value) {
            int state = state_0_;
            if ((value instanceof double[])) {
                double[] doubleValue = (double[]) value;
                state |= 0b1;
                state_0_ = state;
                return doDoubleArray(doubleValue);
            }
            // Any non-double[] value, including null, activates doOther.
            state |= 0b10;
            state_0_ = state;
            return doOther(value);
        }

        /**
         * Monomorphic when only one of the two bits is set, polymorphic when both are.
         */
        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // Single-bit test: 0b1 and 0b10 pass, 0b11 does not.
                if ((state & (state - 1)) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static GetDoubleArrayTagNode create() {
            return new GetDoubleArrayTagNodeGen();
        }

    }

    /**
     * Sends float[] values to doFloatArray and all others to doOther, with the same activation
     * scheme as the double variant.
     */
    @GeneratedBy(GetFloatArrayTagNode.class)
    static final class GetFloatArrayTagNodeGen extends GetFloatArrayTagNode {

        @CompilationFinal private int state_0_;

        private GetFloatArrayTagNodeGen() {
        }

        /**
         * Keeps a float[] from taking doOther while its own case is inactive.
         */
        private boolean fallbackGuard_(int state, Object value) {
            if ((state & 0b1) == 0 && (value instanceof float[])) {
                return false;
            }
            return true;
        }

        @Override
        TypeTag execute(Object value) {
            int state = state_0_;
            if (state != 0) {
                if ((state & 0b1) != 0 && (value instanceof float[])) {
                    float[] floatValue = (float[]) value;
                    return doFloatArray(floatValue);
                }
                if ((state & 0b10) != 0 && fallbackGuard_(state, value)) {
                    return doOther(value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * instanceof decides the case; the matching bit is added before the call.
         */
        @SuppressWarnings("static-method")
        private TypeTag executeAndSpecialize(Object value) {
            int state = state_0_;
            if ((value instanceof float[])) {
                float[] floatValue = (float[]) value;
                state |= 0b1;
                state_0_ = state;
                return doFloatArray(floatValue);
            }
            state |= 0b10;
            state_0_ = state;
            return doOther(value);
        }

        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static GetFloatArrayTagNode create() {
            return new GetFloatArrayTagNodeGen();
        }

    }

    /**
     * Sends long[] values to doLongArray and all others to doOther.
     */
    @GeneratedBy(GetLongArrayTagNode.class)
    static final class GetLongArrayTagNodeGen extends GetLongArrayTagNode {

        @CompilationFinal private int state_0_;

        private GetLongArrayTagNodeGen() {
        }

        /**
         * Keeps a long[] from taking doOther while its own case is inactive.
         */
        private boolean fallbackGuard_(int state, Object value) {
            if ((state & 0b1) == 0 && (value instanceof long[])) {
                return false;
            }
            return true;
        }

        @Override
        TypeTag execute(Object value) {
            int state = state_0_;
            if (state != 0) {
                if ((state & 0b1) != 0 && (value instanceof long[])) {
                    long[] longValue = (long[]) value;
                    return doLongArray(longValue);
                }
                if ((state & 0b10) != 0 && fallbackGuard_(state, value)) {
                    return doOther(value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * instanceof decides the case; bit 1 for long[], bit 2 for anything else.
         */
        @SuppressWarnings("static-method")
        private TypeTag executeAndSpecialize(Object value) {
            int state = state_0_;
            if ((value instanceof long[])) {
                long[] longValue = (long[]) value;
                state |= 0b1;
                state_0_ = state;
                return doLongArray(longValue);
            }
            state |= 0b10;
            state_0_ = state;
            return doOther(value);
        }

        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static GetLongArrayTagNode create() {
            return new GetLongArrayTagNodeGen();
        }

    }

    /**
     * Sends int[] values to doIntArray and all others to doOther.
     */
    @GeneratedBy(GetIntArrayTagNode.class)
    static final class GetIntArrayTagNodeGen extends GetIntArrayTagNode {

        @CompilationFinal private int state_0_;

        private GetIntArrayTagNodeGen() {
        }

        /**
         * Keeps an int[] from taking doOther while its own case is inactive.
         */
        private boolean fallbackGuard_(int state, Object value) {
            if ((state & 0b1) == 0 && (value instanceof int[])) {
                return false;
            }
            return true;
        }

        @Override
        TypeTag execute(Object value) {
            int state = state_0_;
            if (state != 0) {
                if ((state & 0b1) != 0 && (value instanceof int[])) {
                    int[] intValue = (int[]) value;
                    return doIntArray(intValue);
                }
                if ((state & 0b10) != 0 && fallbackGuard_(state, value)) {
                    return doOther(value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * instanceof decides the case; bit 1 for int[], bit 2 for anything else.
         */
        @SuppressWarnings("static-method")
        private TypeTag executeAndSpecialize(Object value) {
            int state = state_0_;
            if ((value instanceof int[])) {
                int[] intValue = (int[]) value;
                state |= 0b1;
                state_0_ = state;
                return doIntArray(intValue);
            }
            state |= 0b10;
            state_0_ = state;
            return doOther(value);
        }

        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static GetIntArrayTagNode create() {
            return new GetIntArrayTagNodeGen();
        }

    }

    /**
     * Three cases: short[] to doShortArray, char[] to doCharArray, everything else to doOther.
     */
    @GeneratedBy(GetShortArrayTagNode.class)
    static final class GetShortArrayTagNodeGen extends GetShortArrayTagNode {

        @CompilationFinal private int state_0_;

        private GetShortArrayTagNodeGen() {
        }

        /**
         * Rejects short[] and char[] values whose own case is not active yet, so they respecialize
         * instead of reaching doOther.
         */
        private boolean fallbackGuard_(int state, Object value) {
            if ((state & 0b1) == 0 && (value instanceof short[])) {
                return false;
            }
            if ((state & 0b10) == 0 && (value instanceof char[])) {
                return false;
            }
            return true;
        }

        @Override
        TypeTag execute(Object value) {
            int state = state_0_;
            if (state != 0) {
                if ((state & 0b1) != 0 && (value instanceof short[])) {
                    short[] shortValue = (short[]) value;
                    return doShortArray(shortValue);
                }
                // The two array cases are independent; a node may have both bits set, and a value
                // can be only one of the two array types.
                if ((state & 0b10) != 0 && (value instanceof char[])) {
                    char[] charValue = (char[]) value;
                    return doCharArray(charValue);
                }
                if ((state & 0b100) != 0 && fallbackGuard_(state, value)) {
                    return doOther(value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        /**
         * Tests short[] first, then char[]; anything else sets bit 4.
         */
        @SuppressWarnings("static-method")
        private TypeTag executeAndSpecialize(Object value) {
            int state = state_0_;
            if ((value instanceof short[])) {
                short[] shortValue = (short[]) value;
                state |= 0b1;
                state_0_ = state;
                return doShortArray(shortValue);
            }
            if ((value instanceof char[])) {
                char[] charValue = (char[]) value;
                state |= 0b10;
                state_0_ = state;
                return doCharArray(charValue);
            }
            // For example an Object first gives 0b100; a later char[] fails the guard and adds
            // 0b10, making 0b110, which is polymorphic.
            state |= 0b100;
            state_0_ = state;
            return doOther(value);
        }

        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static GetShortArrayTagNode create() {
            return new GetShortArrayTagNodeGen();
        }

    }

    /**
     * Three cases: boolean[] to doBooleanArray, byte[] to doByteArray, everything else to doOther.
     */
    @GeneratedBy(GetByteArrayTagNode.class)
    static final class GetByteArrayTagNodeGen extends GetByteArrayTagNode {

        @CompilationFinal private int state_0_;

        private GetByteArrayTagNodeGen() {
        }

        /**
         * Rejects boolean[] and byte[] values whose own case is not active yet, so they
         * respecialize instead of reaching doOther.
         */
        private boolean fallbackGuard_(int state, Object value) {
            if ((state & 0b1) == 0 && (value instanceof boolean[])) {
                return false;
            }
            if ((state & 0b10) == 0 && (value instanceof byte[])) {
                return false;
            }
            return true;
        }

        @Override
        TypeTag execute(Object value) {
            int state = state_0_;
            if (state != 0) {
                if ((state & 0b1) != 0 && (value instanceof boolean[])) {
                    boolean[] booleanValue = (boolean[]) value;
                    return doBooleanArray(booleanValue);
                }
                if ((state & 0b10) != 0 && (value instanceof byte[])) {
                    byte[] byteValue = (byte[]) value;
                    return doByteArray(byteValue);
                }
                if ((state & 0b100) != 0 && fallbackGuard_(state, value)) {
                    return doOther(value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value);
        }

        @SuppressWarnings("static-method")
        private TypeTag executeAndSpecialize(Object value) {
            int state = state_0_;
            // boolean[] is tested before byte[]; the two never overlap, so order only affects
            // which bit is set first.
            if ((value instanceof boolean[])) {
                boolean[] booleanValue = (boolean[]) value;
                state |= 0b1;
                state_0_ = state;
                return doBooleanArray(booleanValue);
            }
            if ((value instanceof byte[])) {
                byte[] byteValue = (byte[]) value;
                state |= 0b10;
                state_0_ = state;
                return doByteArray(byteValue);
            }
            // Any other value, including null, activates doOther with bit 4.
            state |= 0b100;
            state_0_ = state;
            return doOther(value);
        }

        @Override
        public NodeCost getCost() {
            int state = state_0_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                if ((state & (state - 1)) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @NeverDefault
        public static GetByteArrayTagNode create() {
            return new GetByteArrayTagNodeGen();
        }

    }

}
