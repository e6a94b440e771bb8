/*
 * Dispatches a native call to the call target of its signature's CachedSignatureInfo, and defines
 * that call target. execute first uses one DirectCallNode per signature info, for up to three
 * distinct infos, then switches to a single IndirectCallNode for all of them. The root node
 * receives the address, the signature and the argument array as frame arguments, in that order. It
 * serializes each argument into a NativeArgumentBuffer.Array at its type's alignment, calls into
 * the JNI library and converts the returned bytes. Checked interop exceptions leave
 * RootNode.execute unwrapped through silenceException.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GenerateInline;
import com.oracle.truffle.api.dsl.GenerateUncached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.CachedSignatureInfo;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.CachedTypeInfo;
import com.oracle.truffle.nfi.backend.spi.NFIState;

// calls a native function through the call target of its signature
@GenerateInline
@GenerateUncached
@GenerateAOT
abstract class FunctionExecuteNode extends Node {

    abstract Object execute(Node inliningTarget, long address, LibFFISignature signature, Object[] args) throws ArityException, UnsupportedTypeException;

    /**
     * The guard compares by identity: signatures built by a cached Build from the same state and
     * return type share one CachedSignatureInfo, and so share this DirectCallNode. A fourth
     * distinct info moves the node to genericExecute.
     */
    @Specialization(guards = "signature.signatureInfo == cachedInfo", limit = "3")
    static Object cachedSignature(long address, LibFFISignature signature, Object[] args,
                    @Cached("signature.signatureInfo") CachedSignatureInfo cachedInfo,
                    @Cached("createCachedSignatureCall(cachedInfo)") DirectCallNode execute) {
        return execute.call(address, signature, args);
    }

    static DirectCallNode createCachedSignatureCall(CachedSignatureInfo info) {
        return DirectCallNode.create(info.getCallTarget());
    }

    /**
     * Once this specialization is active, the cached entries are dropped and every call goes
     * through the one indirect call node.
     */
    @Specialization(replaces = "cachedSignature")
    static Object genericExecute(long address, LibFFISignature signature, Object[] args,
                    @Cached IndirectCallNode execute) {
        return execute.call(signature.signatureInfo.getCallTarget(), address, signature, args);
    }

    /**
     * The cast erases to Throwable, so the checked exception is thrown as it is, without wrapping.
     * The declared RuntimeException return lets callers write throw silenceException(...), so the
     * compiler sees that branch end.
     */
    @SuppressWarnings("unchecked")
    static <E extends Throwable> RuntimeException silenceException(Class<E> type, Throwable ex) throws E {
        throw (E) ex;
    }

    // arguments: the function's address, the signature and the arguments
    static final class SignatureExecuteNode extends RootNode {

        private final CachedSignatureInfo signatureInfo;
        @Children private final SerializeArgumentNode[] argNodes;

        SignatureExecuteNode(LibFFILanguage language, CachedSignatureInfo signatureInfo) {
            super(language);
            this.signatureInfo = signatureInfo;
            this.argNodes = new SerializeArgumentNode[signatureInfo.argTypes.length];
            for (int i = 0; i < argNodes.length; i++) {
                argNodes[i] = signatureInfo.argTypes[i].createSerializeArgumentNode();
            }
        }

        @Override
        @ExplodeLoop
        public Object execute(VirtualFrame frame) {
            Object[] frameArgs = frame.getArguments();
            // Frame argument 1, the signature, is not read here, because this root node already
            // holds its signature info.
            long address = (Long) frameArgs[0];
            Object[] args = (Object[]) frameArgs[2];
            if (args.length != argNodes.length) {
                // Minimum and maximum arity are both argNodes.length, because the argument count
                // is fixed once the signature is built, variadic or not.
                throw silenceException(RuntimeException.class, ArityException.create(argNodes.length, argNodes.length, args.length));
            }
            NativeArgumentBuffer.Array buffer = new NativeArgumentBuffer.Array(signatureInfo.primSize, argNodes.length);
            CachedTypeInfo[] argTypes = signatureInfo.argTypes;
            for (int i = 0; i < argNodes.length; i++) {
                // Aligning before each argument follows the layout that ArgsState.addArg used to
                // compute primSize. For example, an int at offset 0 (size 4) followed by a double
                // (alignment 8) places the double at offset 8, not 4.
                buffer.align(argTypes[i].alignment);
                try {
                    argNodes[i].execute(args[i], buffer);
                } catch (UnsupportedTypeException ex) {
                    // The new exception carries the whole argument array, not only the offending
                    // value, together with the original message.
                    throw silenceException(RuntimeException.class, UnsupportedTypeException.create(args, ex.getMessage()));
                }
            }
            return executeNative(LibFFIContext.get(this).nativeContext, address, buffer);
        }

        @TruffleBoundary
        private Object executeNative(long context, long address, NativeArgumentBuffer.Array buffer) {
            CachedTypeInfo retType = signatureInfo.retType;
            // The return buffer is never smaller than 16 bytes: a 4-byte return type gets 16, and
            // a 24-byte type gets 24.
            byte[] ret = new byte[Math.max(16, retType.size)];
            Object retObject = LibFFIContext.executeNative(context, signatureInfo.cif, address, buffer.prim.array(), buffer.patchCount, buffer.patches, buffer.objects, ret, retType.kind);
            // an exception a closure raised during the call
            NFIState state = signatureInfo.language.nfiState.get();
            Throwable pending = state.getPendingException();
            // Checked after the native call returns, because ClosureRootNode stores any Throwable
            // in the thread's NFIState instead of throwing through C frames. It is cleared before
            // the rethrow so that a later call does not raise it again.
            if (pending != null) {
                state.clearPendingException();
                throw silenceException(RuntimeException.class, pending);
            }
            // retObject carries any object the JNI library returned, for example a string or an
            // object handle; ret carries the primitive bytes.
            return retType.fromNative(ret, retObject);
        }
    }
}
