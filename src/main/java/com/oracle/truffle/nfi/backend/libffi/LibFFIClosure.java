package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNode.GetArgumentNode;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.CachedSignatureInfo;

// what the JNI library calls when C calls a closure
final class LibFFIClosure {

    private final CallTarget callTarget;
    private final Object executable;

    LibFFIClosure(CallTarget callTarget, Object executable) {
        this.callTarget = callTarget;
        this.executable = executable;
    }

    // called by the JNI library; returns the string or object that the return value needs
    Object invoke(Object[] args, NativeArgumentBuffer.Pointer ret) {
        return callTarget.call(executable, args, ret);
    }

    // arguments: the executable, the arguments from the JNI library and the return buffer
    static final class ClosureRootNode extends RootNode {

        @Children private final ClosureArgumentNode[] argNodes;
        @Child private SerializeArgumentNode retNode;
        @Child private InteropLibrary interop = InteropLibrary.getFactory().createDispatched(3);

        ClosureRootNode(LibFFILanguage language, CachedSignatureInfo signatureInfo) {
            super(language);
            this.argNodes = new ClosureArgumentNode[signatureInfo.argTypes.length];
            for (int i = 0; i < argNodes.length; i++) {
                argNodes[i] = signatureInfo.argTypes[i].createClosureArgumentNode(new GetArgumentNode(i));
            }
            this.retNode = signatureInfo.retType.createSerializeArgumentNode();
        }

        @Override
        @ExplodeLoop
        public Object execute(VirtualFrame frame) {
            Object[] args = new Object[argNodes.length];
            for (int i = 0; i < argNodes.length; i++) {
                args[i] = argNodes[i].execute(frame);
            }
            NativeArgumentBuffer.Pointer ret = (NativeArgumentBuffer.Pointer) frame.getArguments()[2];
            try {
                Object result = interop.execute(frame.getArguments()[0], args);
                if (retNode != null) {
                    retNode.execute(result, ret);
                }
                return ret.patchCount > 0 ? ret.objects[0] : null;
            } catch (Throwable t) {
                // C can't take the exception: it is raised when the native call returns
                getLanguage(LibFFILanguage.class).nfiState.get().setPendingException(t);
                return null;
            }
        }
    }
}
