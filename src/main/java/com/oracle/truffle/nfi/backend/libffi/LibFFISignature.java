/*
 * Builds native call signatures and uses them to call functions and create closures. A
 * SignatureBuilder walks an ArgsState tree rooted in the language. Each added argument type moves
 * to a child state shared through a ConcurrentHashMap, so equal argument sequences end at the same
 * state object and the identity-guarded caches hit. Build turns the final state and return type
 * into a CachedSignatureInfo holding the libffi cif, the argument types and the call target. call
 * turns the function object into an address and runs FunctionExecuteNode; createClosure hands the
 * signature to the context.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.libffi.FunctionExecuteNode.SignatureExecuteNode;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosure.ClosureRootNode;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.CachedTypeInfo;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.util.concurrent.ConcurrentHashMap;

@ExportLibrary(NFIBackendSignatureLibrary.class)
final class LibFFISignature {

    /**
     * Shared by every signature that a cached Build produced from the same state and return type.
     * The generic Build creates a new info each time.
     */
    final CachedSignatureInfo signatureInfo;

    LibFFISignature(CachedSignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    @ExportMessage
    Object call(Object functionPointer, Object[] args,
                    @Bind Node node,
                    @CachedLibrary(limit = "3") InteropLibrary interop,
                    @Cached FunctionExecuteNode functionExecute) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
        // An object that is not yet a pointer is asked to convert. If it is still no pointer
        // afterwards, the following asPointer throws UnsupportedMessageException.
        if (!interop.isPointer(functionPointer)) {
            interop.toNative(functionPointer);
        }
        return functionExecute.execute(node, interop.asPointer(functionPointer), this, args);
    }

    @ExportMessage
    Object createClosure(Object executable, @Bind Node node) {
        return LibFFIContext.get(node).createClosure(this, executable);
    }

    @TruffleBoundary
    static CachedSignatureInfo prepareSignatureInfo(CachedTypeInfo retType, ArgsState state) {
        CachedTypeInfo[] argTypes = new CachedTypeInfo[state.argCount];
        long[] ffiTypes = new long[state.argCount];
        // Walks from the last argument back to the empty root, whose lastArg is null, filling each
        // slot at argCount - 1. For arguments int then double, the state with argCount 2 fills
        // index 1 and its prev, with argCount 1, fills index 0. A variadic state keeps prev and
        // lastArg, so the walk works the same way.
        for (ArgsState s = state; s.lastArg != null; s = s.prev) {
            argTypes[s.argCount - 1] = s.lastArg;
            ffiTypes[s.argCount - 1] = s.lastArg.ffiType;
        }
        // fixedArgCount is -1 for a plain signature; otherwise it is the argument count at the
        // point makeVarargs was called.
        long cif = LibFFIContext.prepareSignature(retType.ffiType, state.fixedArgCount, ffiTypes);
        return new CachedSignatureInfo(state.language, retType, argTypes, state.primSize, cif);
    }

    // what all signatures of the same types share: the prepared cif and the call targets
    static final class CachedSignatureInfo {

        final LibFFILanguage language;
        final CachedTypeInfo retType;
        final CachedTypeInfo[] argTypes;
        /**
         * Bytes of primitive data that all arguments take, with each argument aligned as
         * ArgsState.addArg computed it.
         */
        final int primSize;
        final long cif;
        /**
         * The kind of each argument, copied out of argTypes into a plain int array in the same
         * order.
         */
        final int[] closureArgKinds;
        private final CallTarget callTarget;
        private CallTarget closureCallTarget;

        CachedSignatureInfo(LibFFILanguage language, CachedTypeInfo retType, CachedTypeInfo[] argTypes, int primSize, long cif) {
            this.language = language;
            this.retType = retType;
            this.argTypes = argTypes;
            this.primSize = primSize;
            this.cif = cif;
            this.closureArgKinds = new int[argTypes.length];
            for (int i = 0; i < argTypes.length; i++) {
                closureArgKinds[i] = argTypes[i].kind;
            }
            // Built eagerly, so each info owns exactly one call target from construction on, and
            // FunctionExecuteNode can cache it per info.
            this.callTarget = new SignatureExecuteNode(language, this).getCallTarget();
        }

        CallTarget getCallTarget() {
            return callTarget;
        }

        /**
         * Built on the first request and reused afterwards; the lock makes concurrent first
         * requests create only one root node.
         */
        synchronized CallTarget getClosureCallTarget() {
            if (closureCallTarget == null) {
                closureCallTarget = new ClosureRootNode(language, this).getCallTarget();
            }
            return closureCallTarget;
        }
    }

    // the arguments added so far; equal argument lists share one state
    static final class ArgsState {

        final LibFFILanguage language;
        final ArgsState prev;
        final CachedTypeInfo lastArg;
        final int argCount;
        final int primSize;
        final int fixedArgCount; // -1 unless the signature is variadic

        /**
         * Children keyed by the next argument's type. computeIfAbsent makes concurrent adds of the
         * same type return one shared child.
         */
        private final ConcurrentHashMap<CachedTypeInfo, ArgsState> next = new ConcurrentHashMap<>();
        /**
         * The variadic copy of this state, created once on demand.
         */
        private ArgsState varargs;

        ArgsState(LibFFILanguage language) {
            this(language, null, null, 0, 0, -1);
        }

        private ArgsState(LibFFILanguage language, ArgsState prev, CachedTypeInfo lastArg, int argCount, int primSize, int fixedArgCount) {
            this.language = language;
            this.prev = prev;
            this.lastArg = lastArg;
            this.argCount = argCount;
            this.primSize = primSize;
            this.fixedArgCount = fixedArgCount;
        }

        @TruffleBoundary
        ArgsState addArg(CachedTypeInfo type) {
            // primSize is rounded up to the argument's alignment, and then the argument's size is
            // added. With primSize 4 and an 8-byte type of alignment 8: (4 + 7) & -8 = 8, plus 8
            // gives 16. The mask rounds correctly only for power-of-two alignments.
            return next.computeIfAbsent(type, t -> new ArgsState(language, this, t, argCount + 1, ((primSize + t.alignment - 1) & -t.alignment) + t.size, fixedArgCount));
        }

        synchronized ArgsState makeVarargs() {
            if (varargs == null) {
                // Keeps prev, lastArg and the counts, and records the current argCount as the
                // fixed count. Arguments added afterwards go into this state's own child map,
                // apart from the non-variadic children.
                varargs = new ArgsState(language, prev, lastArg, argCount, primSize, argCount);
            }
            return varargs;
        }
    }

    @ExportLibrary(NFIBackendSignatureBuilderLibrary.class)
    static final class SignatureBuilder {

        LibFFIType retType;
        CachedTypeInfo retTypeInfo;
        ArgsState state;

        SignatureBuilder(ArgsState state) {
            this.state = state;
        }

        @ExportMessage
        void makeVarargs() {
            // Arguments added before this call stay fixed, and every argument added after it goes
            // through maybePromote.
            state = state.makeVarargs();
        }

        // the arguments after '...' get C's default promotions
        LibFFIType maybePromote(@SuppressWarnings("unused") NFIBackendSignatureBuilderLibrary self, LibFFIType type) {
            // Only variadic arguments of simple types are promoted; before makeVarargs,
            // fixedArgCount is -1.
            if (state.fixedArgCount < 0 || type.typeInfo.simpleType == null) {
                return type;
            }
            // For example, FLOAT becomes DOUBLE, SINT16 becomes SINT32 and UINT8 becomes UINT32;
            // every other simple type passes unchanged.
            switch (type.typeInfo.simpleType) {
                case FLOAT:
                    return state.language.getSimpleType(NativeSimpleType.DOUBLE);
                case SINT8:
                case SINT16:
                    return state.language.getSimpleType(NativeSimpleType.SINT32);
                case UINT8:
                case UINT16:
                    return state.language.getSimpleType(NativeSimpleType.UINT32);
                default:
                    return type;
            }
        }

        @ExportMessage
        static final class SetReturnType {

            @Specialization
            static void doSet(SignatureBuilder builder, LibFFIType type) {
                // Build reads both fields, so a return type must be set before Build is called.
                builder.retType = type;
                builder.retTypeInfo = type.typeInfo;
            }
        }

        @ExportMessage
        static final class AddArgument {

            /**
             * Compares by identity, matching the identity keys the ArgsState tree relies on.
             */
            static boolean isSame(CachedTypeInfo a, CachedTypeInfo b) {
                return a == b;
            }

            /**
             * Caches one pair of state and promoted type per call site, together with the
             * resulting child state, so rebuilding the same signature skips the map lookup.
             * Promotion happens before the guard, so a FLOAT added after makeVarargs matches a
             * cached DOUBLE.
             */
            @Specialization(guards = {"builder.state == oldState", "isSame(promotedType.typeInfo, cachedTypeInfo)"}, limit = "1")
            static void doCached(SignatureBuilder builder, @SuppressWarnings("unused") LibFFIType type,
                            @SuppressWarnings("unused") @Bind("$library") NFIBackendSignatureBuilderLibrary self,
                            @SuppressWarnings("unused") @Bind("builder.maybePromote(self, type)") LibFFIType promotedType,
                            @SuppressWarnings("unused") @Cached("builder.state") ArgsState oldState,
                            @SuppressWarnings("unused") @Cached("promotedType.typeInfo") CachedTypeInfo cachedTypeInfo,
                            @Cached("oldState.addArg(cachedTypeInfo)") ArgsState newState) {
                builder.state = newState;
            }

            @Specialization(replaces = "doCached")
            static void doGeneric(SignatureBuilder builder, LibFFIType type,
                            @Bind("$library") NFIBackendSignatureBuilderLibrary self) {
                // Used once a call site has seen a second state or type; each call then promotes
                // and looks the child up in the map.
                builder.state = builder.state.addArg(builder.maybePromote(self, type).typeInfo);
            }
        }

        @ExportMessage
        static final class Build {

            /**
             * Caches one CachedSignatureInfo per state and return type, so the cif is prepared
             * once per call site. The signatures returned here share that info, and with it one
             * direct call in FunctionExecuteNode.
             */
            @Specialization(guards = {"builder.state == cachedState", "builder.retTypeInfo == cachedRetType"}, limit = "1")
            static Object doCached(@SuppressWarnings("unused") SignatureBuilder builder,
                            @SuppressWarnings("unused") @Cached("builder.state") ArgsState cachedState,
                            @SuppressWarnings("unused") @Cached("builder.retType.typeInfo") CachedTypeInfo cachedRetType,
                            @SuppressWarnings("unused") @Bind("$library") NFIBackendSignatureBuilderLibrary self,
                            @Cached("prepareSignatureInfo(cachedRetType, cachedState)") CachedSignatureInfo cachedSigInfo) {
                return new LibFFISignature(cachedSigInfo);
            }

            @Specialization(replaces = "doCached")
            static Object doGeneric(SignatureBuilder builder,
                            @SuppressWarnings("unused") @Bind("$library") NFIBackendSignatureBuilderLibrary self) {
                // Prepares a new cif and info on every call, so these signatures never pass
                // another signature's identity guard in FunctionExecuteNode.
                return new LibFFISignature(prepareSignatureInfo(builder.retTypeInfo, builder.state));
            }
        }
    }
}
