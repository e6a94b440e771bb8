/*
 * Implements the signature-builder library messages (set return type, add argument, build, make
 * varargs) for LibFFISignature.SignatureBuilder receivers, in two forms: a cached node that
 * specializes itself per call site and an uncached object that always takes the generic path. The
 * static initializer registers the export, and the export object hands out a new Cached or
 * Uncached instance on request. The cached node records its active paths as bits in state_0_ and
 * keeps at most one cache entry each for addArgument and build. When a fast-path check fails, the
 * code drops to the interpreter and the matching AndSpecialize method picks a path, updates the
 * bits and cache, then runs it. Once addArgument or build switches to its generic path, its cache
 * is cleared and the cached path is never tried again at that node.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.ArgsState;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.CachedSignatureInfo;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.CachedTypeInfo;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

@GeneratedBy(LibFFISignature.SignatureBuilder.class)
final class SignatureBuilderGen {

    private SignatureBuilderGen() {
    }

    /**
     * Used only inside the accepts assertions, to confirm that a SignatureBuilder receiver does
     * not also declare dynamic dispatch, which this export does not handle.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when the class is initialized, so that library lookups for SignatureBuilder
        // receivers resolve to these exports.
        LibraryExport.register(LibFFISignature.SignatureBuilder.class, new LibraryExport[]{new NFIBackendSignatureBuilderLibraryExports()});
    }

    @GeneratedBy(LibFFISignature.SignatureBuilder.class)
    private static final class NFIBackendSignatureBuilderLibraryExports extends LibraryExport<NFIBackendSignatureBuilderLibrary> {

        private NFIBackendSignatureBuilderLibraryExports() {
            super(NFIBackendSignatureBuilderLibrary.class, LibFFISignature.SignatureBuilder.class, false, false, 0);
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createUncached(Object receiver) {
            // The receiver is only checked by an assertion; every call returns a new Uncached
            // instance that holds no per-receiver state.
            assert receiver instanceof LibFFISignature.SignatureBuilder;
            NFIBackendSignatureBuilderLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createCached(Object receiver) {
            assert receiver instanceof LibFFISignature.SignatureBuilder;
            // Each cached library starts with all state bits clear, so the first call of each
            // message goes through specialization.
            return new Cached();
        }

        @GeneratedBy(LibFFISignature.SignatureBuilder.class)
        private static final class Cached extends NFIBackendSignatureBuilderLibrary {

            /**
             * Bit meanings: 0x1 setReturnType via doSet, 0x2 addArgument cached, 0x4 addArgument
             * generic, 0x8 build cached, 0x10 build generic. Because the field is
             * compilation-final, any write to it is preceded by transferToInterpreterAndInvalidate
             * so that compiled code built on the old bits is discarded.
             */
            @CompilationFinal private int state_0_;
            /**
             * Holds the single addArgument entry; it is null before the first specialization and
             * again after addArgument switches to generic. Writes during specialization go through
             * the updater below.
             */
            @CompilationFinal @UnsafeAccessedField private AddArgumentCachedData addArgument_cached_cache;
            @CompilationFinal @UnsafeAccessedField private BuildCachedData build_cached_cache;

            protected Cached() {
            }

            /**
             * Gives volatile reads and compare-and-set on the two cache fields, so that two
             * threads specializing at the same time retry instead of silently overwriting each
             * other's entry.
             */
            static final InlineSupport.ReferenceField<AddArgumentCachedData> ADD_ARGUMENT_CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(),
                    "addArgument_cached_cache", AddArgumentCachedData.class);
            static final InlineSupport.ReferenceField<BuildCachedData> BUILD_CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(),
                    "build_cached_cache", BuildCachedData.class);

            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFISignature.SignatureBuilder) ||
                                (((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof LibFFISignature.SignatureBuilder;
            }

            @Override
            public void setReturnType(Object receiver_, Object type) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                LibFFISignature.SignatureBuilder builder = (LibFFISignature.SignatureBuilder) receiver_;
                int state_0 = state_0_;
                // The fast path applies only when doSet is already active and the type is a
                // LibFFIType; any other combination falls through to specialization, which either
                // enables doSet or throws.
                if ((state_0 & 0x1) != 0) {
                    if (type instanceof LibFFIType) {
                        LibFFIType type_ = (LibFFIType) type;
                        LibFFISignature.SignatureBuilder.SetReturnType.doSet(builder, type_);
                        return;
                    }
                }
                // Specialization below may change state_0_, so compiled code that assumed the
                // current bits must be invalidated first.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                setReturnTypeAndSpecialize(builder, type);
            }

            private void setReturnTypeAndSpecialize(LibFFISignature.SignatureBuilder builder, Object type) {
                int state_0 = state_0_;

                if (type instanceof LibFFIType) {
                    LibFFIType type_ = (LibFFIType) type;
                    // The bit is written before doSet runs, so it stays set even if doSet throws.
                    state_0 = state_0 | 0x1 /* set: SetReturnType.doSet(SignatureBuilder, LibFFIType) */;
                    state_0_ = state_0;
                    LibFFISignature.SignatureBuilder.SetReturnType.doSet(builder, type_);
                    return;
                }
                // Reached for any type that is not a LibFFIType, including null; the state is left
                // unchanged, so a later valid call can still specialize.
                throw new UnsupportedSpecializationException(this, null, new Object[]{builder, type});
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                // The cost reflects only the setReturnType bit; the addArgument and build bits do
                // not affect it.
                if ((state_0 & 0x1) == 0 /* is-not SetReturnType.doSet(SignatureBuilder, LibFFIType) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

            @Override
            public void addArgument(Object receiver_, Object type) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                LibFFISignature.SignatureBuilder builder = (LibFFISignature.SignatureBuilder) receiver_;
                int state_0 = state_0_;
                // 0x6 tests whether either addArgument path (cached 0x2 or generic 0x4) is already
                // active before the type check runs.
                if ((state_0 & 0x6) != 0) {
                    if (type instanceof LibFFIType) {
                        LibFFIType type_ = (LibFFIType) type;
                        if ((state_0 & 0x2) != 0 /* is-active AddArgument.doCached(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary, LibFFIType, ArgsState, CachedTypeInfo, ArgsState) */) {

                            {
                                AddArgumentCachedData s1_ = addArgument_cached_cache;
                                // The entry matches only when the builder holds the very same
                                // ArgsState object (a reference comparison) and the promoted
                                // type's info isSame as the cached info. maybePromote runs before
                                // that type check, so its cost is paid on every cached call.
                                if (s1_ != null && (builder.state == s1_.oldState_)) {
                                    NFIBackendSignatureBuilderLibrary self = this;
                                    LibFFIType promotedType = builder.maybePromote(self, type_);
                                    if (LibFFISignature.SignatureBuilder.AddArgument.isSame(promotedType.typeInfo, s1_.cachedTypeInfo_)) {
                                        // The precomputed newState_ is passed in, so the
                                        // oldState_.addArg transition is computed once during
                                        // specialization and then reused on every matching call.
                                        LibFFISignature.SignatureBuilder.AddArgument.doCached(builder, type_, self, promotedType, s1_.oldState_, s1_.cachedTypeInfo_, s1_.newState_);
                                        return;
                                    }
                                }
                            }

                        }
                        // If the cached entry missed and generic is not active, control falls
                        // through to specialization, which decides between installing an entry and
                        // going generic.
                        if ((state_0 & 0x4) != 0 /* is-active AddArgument.doGeneric(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary) */) {
                            NFIBackendSignatureBuilderLibrary genericSelf = this;
                            LibFFISignature.SignatureBuilder.AddArgument.doGeneric(builder, type_, genericSelf);
                            return;
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                addArgumentAndSpecialize(builder, type);
            }

            @SuppressWarnings("static-method")
            private void addArgumentAndSpecialize(LibFFISignature.SignatureBuilder builder, Object type) {
                int state_0 = state_0_;

                if (type instanceof LibFFIType) {
                    LibFFIType type_ = (LibFFIType) type;
                    LibFFIType promotedType = null;
                    NFIBackendSignatureBuilderLibrary self = null;
                    // The cached path is attempted only while generic has not been chosen; once
                    // bit 0x4 is set, every later specialization goes straight to generic.
                    if (((state_0 & 0x4)) == 0 /* doesnt-exclude-generic AddArgument.doGeneric(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary) */) {
                        // The loop repeats only when compareAndSet below loses a race; every other
                        // path leaves through return or break.
                        for (;;) {
                            // number of cache entries that did not match; at most one entry is allowed
                            int count = 0;
                            AddArgumentCachedData s1_ = ADD_ARGUMENT_CACHED_CACHE_UPDATER.getVolatile(this);
                            AddArgumentCachedData s1_original = s1_;
                            if (s1_ != null) {
                                // An existing entry that does not match counts as a miss, and with
                                // a limit of one entry a miss forces generic. Example: state A
                                // installs an entry for A; a later call made with state B raises
                                // count to 1, so no entry is built and the code below switches to
                                // generic.
                                if ((builder.state == s1_.oldState_)) {
                                    self = this;
                                    promotedType = builder.maybePromote(self, type_);
                                    if (!(LibFFISignature.SignatureBuilder.AddArgument.isSame(promotedType.typeInfo, s1_.cachedTypeInfo_))) {
                                        count++;
                                        s1_ = null;
                                    }
                                } else {
                                    count++;
                                    s1_ = null;
                                }
                            }
                            if (s1_ == null && count < 1) {
                                self = this;
                                promotedType = builder.maybePromote(self, type_);
                                CachedTypeInfo cachedTypeInfo = promotedType.typeInfo;
                                if (LibFFISignature.SignatureBuilder.AddArgument.isSame(promotedType.typeInfo, cachedTypeInfo)) {
                                    s1_ = new AddArgumentCachedData();
                                    ArgsState oldState = builder.state;
                                    // A null builder state fails here with a NullPointerException
                                    // instead of being stored as a cache key.
                                    Objects.requireNonNull(oldState, "Specialization 'doCached(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary, LibFFIType, ArgsState, CachedTypeInfo, ArgsState)' cache 'oldState' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s1_.oldState_ = oldState;
                                    Objects.requireNonNull(cachedTypeInfo, "Specialization 'doCached(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary, LibFFIType, ArgsState, CachedTypeInfo, ArgsState)' cache 'cachedTypeInfo' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s1_.cachedTypeInfo_ = cachedTypeInfo;
                                    // addArg is evaluated once for this (state, type) pair; the
                                    // result becomes the cached transition that doCached reuses.
                                    ArgsState newState = oldState.addArg(cachedTypeInfo);
                                    Objects.requireNonNull(newState, "Specialization 'doCached(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary, LibFFIType, ArgsState, CachedTypeInfo, ArgsState)' cache 'newState' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s1_.newState_ = newState;
                                    // The swap succeeds only if the field still holds the snapshot
                                    // read at the top of the loop; otherwise another thread
                                    // changed it, and the loop rereads the field and re-runs the
                                    // checks.
                                    if (!ADD_ARGUMENT_CACHED_CACHE_UPDATER.compareAndSet(this, s1_original, s1_)) {
                                        continue;
                                    }
                                    // The cached bit is set only after the entry is actually
                                    // installed, so the fast path never sees bit 0x2 without an
                                    // entry.
                                    state_0 = state_0 | 0x2 /* add-successful-specialize AddArgument.doCached(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary, LibFFIType, ArgsState, CachedTypeInfo, ArgsState) */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s1_ != null) {
                                LibFFISignature.SignatureBuilder.AddArgument.doCached(builder, type_, self, promotedType, s1_.oldState_, s1_.cachedTypeInfo_, s1_.newState_);
                                return;
                            }
                            // Reached when no entry could be used or installed; control continues
                            // to the generic path below.
                            break;
                        }
                    }
                    NFIBackendSignatureBuilderLibrary genericSelf = null;
                    genericSelf = this;
                    // Clearing the entry and bit 0x2, then setting 0x4, makes the fast path go
                    // straight to doGeneric and stops the cached path from being tried again.
                    addArgument_cached_cache = null;
                    state_0 = state_0 & ~0x2 /* remove-active AddArgument.doCached(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary, LibFFIType, ArgsState, CachedTypeInfo, ArgsState) */;

                    state_0 = state_0 | 0x4 /* add-generic-specialize AddArgument.doGeneric(SignatureBuilder, LibFFIType, NFIBackendSignatureBuilderLibrary) */;
                    state_0_ = state_0;
                    LibFFISignature.SignatureBuilder.AddArgument.doGeneric(builder, type_, genericSelf);
                    return;
                }
                // Reached only when the type is not a LibFFIType; no state bits are changed.
                throw new UnsupportedSpecializationException(this, null, new Object[]{builder, type});
            }

            @Override
            public Object build(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                LibFFISignature.SignatureBuilder builder = (LibFFISignature.SignatureBuilder) receiver_;
                int state_0 = state_0_;
                // 0x18 combines the cached (0x8) and generic (0x10) build bits.
                if ((state_0 & 0x18) != 0) {
                    if ((state_0 & 0x8) != 0 /* is-active Build.doCached(SignatureBuilder, ArgsState, CachedTypeInfo, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo) */) {

                        {
                            BuildCachedData s0_ = build_cached_cache;
                            // The guard uses reference equality on both the ArgsState and the
                            // return type info, so an equal but distinct object misses the cache.
                            if ((s0_ != null) && (builder.state == s0_.cachedState_) && (builder.retTypeInfo == s0_.cachedRetType_)) {
                                NFIBackendSignatureBuilderLibrary self = this;
                                return LibFFISignature.SignatureBuilder.Build.doCached(builder, s0_.cachedState_, s0_.cachedRetType_, self, s0_.cachedSigInfo_);
                            }
                        }

                    }
                    if ((state_0 & 0x10) != 0 /* is-active Build.doGeneric(SignatureBuilder, NFIBackendSignatureBuilderLibrary) */) {
                        NFIBackendSignatureBuilderLibrary genericSelf = this;
                        return LibFFISignature.SignatureBuilder.Build.doGeneric(builder, genericSelf);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return buildAndSpecialize(builder);
            }

            @SuppressWarnings("static-method")
            private Object buildAndSpecialize(LibFFISignature.SignatureBuilder builder) {
                int state_0 = state_0_;

                NFIBackendSignatureBuilderLibrary self = null;
                if (((state_0 & 0x10)) == 0 /* doesnt-exclude-generic Build.doGeneric(SignatureBuilder, NFIBackendSignatureBuilderLibrary) */) {
                    for (;;) {
                        // number of cache entries that did not match; at most one entry is allowed
                        int count = 0;
                        BuildCachedData s0_ = BUILD_CACHED_CACHE_UPDATER.getVolatile(this);
                        BuildCachedData s0_original = s0_;
                        if (s0_ != null) {
                            // A matching entry is reused as it is; a mismatch counts toward the
                            // one-entry limit and leads to generic.
                            if ((builder.state == s0_.cachedState_) && (builder.retTypeInfo == s0_.cachedRetType_)) {
                                self = this;
                            } else {
                                count++;
                                s0_ = null;
                            }
                        }
                        if (s0_ == null && count < 1) {
                            // An entry is built only when the builder's retTypeInfo is the same
                            // object as its retType's typeInfo; if not, s0_ stays null and build
                            // switches to generic.
                            CachedTypeInfo cachedRetType = builder.retType.typeInfo;
                            if (builder.retTypeInfo == cachedRetType) {
                                s0_ = new BuildCachedData();
                                ArgsState cachedState = builder.state;
                                Objects.requireNonNull(cachedState, "Specialization 'doCached(SignatureBuilder, ArgsState, CachedTypeInfo, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo)' cache 'cachedState' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s0_.cachedState_ = cachedState;
                                Objects.requireNonNull(cachedRetType, "Specialization 'doCached(SignatureBuilder, ArgsState, CachedTypeInfo, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo)' cache 'cachedRetType' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s0_.cachedRetType_ = cachedRetType;
                                self = this;
                                // Signature info is prepared once for this (return type, state)
                                // pair and stored, so doCached does not prepare it again on later
                                // matching calls.
                                CachedSignatureInfo cachedSigInfo = LibFFISignature.prepareSignatureInfo(cachedRetType, cachedState);
                                Objects.requireNonNull(cachedSigInfo, "Specialization 'doCached(SignatureBuilder, ArgsState, CachedTypeInfo, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo)' cache 'cachedSigInfo' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s0_.cachedSigInfo_ = cachedSigInfo;
                                // Same race handling as in addArgument: a lost swap rereads the
                                // field and repeats the checks.
                                if (!BUILD_CACHED_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                    continue;
                                }
                                state_0 = state_0 | 0x8 /* add-successful-specialize Build.doCached(SignatureBuilder, ArgsState, CachedTypeInfo, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s0_ != null) {
                            return LibFFISignature.SignatureBuilder.Build.doCached(builder, s0_.cachedState_, s0_.cachedRetType_, self, s0_.cachedSigInfo_);
                        }
                        break;
                    }
                }
                NFIBackendSignatureBuilderLibrary genericSelf = null;
                genericSelf = this;
                // Dropping the entry and bit 0x8 while setting 0x10 makes build permanently
                // generic at this node.
                build_cached_cache = null;
                state_0 = state_0 & ~0x8 /* remove-active Build.doCached(SignatureBuilder, ArgsState, CachedTypeInfo, NFIBackendSignatureBuilderLibrary, CachedSignatureInfo) */;

                state_0 = state_0 | 0x10 /* add-generic-specialize Build.doGeneric(SignatureBuilder, NFIBackendSignatureBuilderLibrary) */;
                state_0_ = state_0;
                return LibFFISignature.SignatureBuilder.Build.doGeneric(builder, genericSelf);
            }

            @Override
            public void makeVarargs(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert NFIBackendSignatureBuilderLibraryExports.assertAdopted(this);
                LibFFISignature.SignatureBuilder builder = (LibFFISignature.SignatureBuilder) receiver_;
                // makeVarargs has no specializations or cache; it forwards straight to the
                // builder.
                builder.makeVarargs();
            }

            /**
             * The single addArgument cache entry: the builder state it applies to, the promoted
             * type info it was checked against, and the state produced by adding that type.
             */
            @GeneratedBy(LibFFISignature.SignatureBuilder.class)
            @DenyReplace
            private static final class AddArgumentCachedData implements DSLSupport.SpecializationDataNode {

                @CompilationFinal ArgsState oldState_;
                @CompilationFinal CachedTypeInfo cachedTypeInfo_;
                @CompilationFinal ArgsState newState_;

                AddArgumentCachedData() {
                }
            }

            /**
             * The single build cache entry: the builder state and return type info it was built
             * for, and the signature info prepared from them.
             */
            @GeneratedBy(LibFFISignature.SignatureBuilder.class)
            @DenyReplace
            private static final class BuildCachedData implements DSLSupport.SpecializationDataNode {

                @CompilationFinal ArgsState cachedState_;
                @CompilationFinal CachedTypeInfo cachedRetType_;
                @CompilationFinal CachedSignatureInfo cachedSigInfo_;

                BuildCachedData() {
                }
            }
        }

        /**
         * Stateless form of the library: each message takes the generic path behind a
         * TruffleBoundary, so compiled callers call it rather than inline it.
         */
        @GeneratedBy(LibFFISignature.SignatureBuilder.class)
        @DenyReplace
        private static final class Uncached extends NFIBackendSignatureBuilderLibrary {

            protected Uncached() {
            }

            @TruffleBoundary
            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFISignature.SignatureBuilder) ||
                                (((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof LibFFISignature.SignatureBuilder;
            }

            @Override
            public boolean isAdoptable() {
                // Uncached instances are never adopted into a node tree and can be shared.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Always reported as megamorphic, because it never specializes.
                return NodeCost.MEGAMORPHIC;
            }

            @TruffleBoundary
            @Override
            public void setReturnType(Object receiver_, Object type) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                LibFFISignature.SignatureBuilder builder = (LibFFISignature.SignatureBuilder) receiver_;
                if (type instanceof LibFFIType) {
                    LibFFIType type_ = (LibFFIType) type;
                    LibFFISignature.SignatureBuilder.SetReturnType.doSet(builder, type_);
                    return;
                }
                // Non-LibFFIType types are rejected through a helper kept behind a boundary.
                throw newUnsupportedSpecializationException(this, builder, type);
            }

            @TruffleBoundary
            @Override
            public void addArgument(Object receiver_, Object type) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                LibFFISignature.SignatureBuilder builder = (LibFFISignature.SignatureBuilder) receiver_;
                if (type instanceof LibFFIType) {
                    LibFFIType type_ = (LibFFIType) type;
                    // No promotion or state cache is used here; each call goes through doGeneric,
                    // with this object passed as the library.
                    LibFFISignature.SignatureBuilder.AddArgument.doGeneric(builder, type_, this);
                    return;
                }
                throw newUnsupportedSpecializationException(this, builder, type);
            }

            @TruffleBoundary
            @Override
            public Object build(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                LibFFISignature.SignatureBuilder builder = (LibFFISignature.SignatureBuilder) receiver_;
                // Always uses the generic build path, with no cache keyed on state or return type.
                return LibFFISignature.SignatureBuilder.Build.doGeneric(builder, this);
            }

            @TruffleBoundary
            @Override
            public void makeVarargs(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                LibFFISignature.SignatureBuilder builder = (LibFFISignature.SignatureBuilder) receiver_;
                builder.makeVarargs();
            }

            /**
             * Builds the exception outside compiled code, passing the builder and the offending
             * type as the failing arguments.
             */
            @TruffleBoundary
            private static UnsupportedSpecializationException newUnsupportedSpecializationException(Node node, Object arg0, Object arg1) {
                return new UnsupportedSpecializationException(node, null, arg0, arg1);
            }

        }
    }
}
