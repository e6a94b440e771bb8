package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.CachedTypeInfo;

import java.nio.charset.StandardCharsets;

// turns an argument the JNI library passed to a closure into the value the closure gets
abstract class ClosureArgumentNode extends Node {

    abstract Object execute(VirtualFrame frame);

    // the argument as the JNI library passed it
    static final class GetArgumentNode extends ClosureArgumentNode {

        private final int index;

        GetArgumentNode(int index) {
            this.index = index;
        }

        @Override
        Object execute(VirtualFrame frame) {
            return ((Object[]) frame.getArguments()[1])[index];
        }
    }

    // a C string arrives as its UTF-8 bytes
    @NodeChild(value = "argument", type = ClosureArgumentNode.class)
    abstract static class StringClosureArgumentNode extends ClosureArgumentNode {

        @Specialization(guards = "arg == null")
        Object doNull(@SuppressWarnings("unused") Object arg) {
            return NativePointer.NULL;
        }

        @Fallback
        @TruffleBoundary
        Object doString(Object arg) {
            return new String((byte[]) arg, StandardCharsets.UTF_8);
        }
    }

    // an object handle arrives as the object
    @NodeChild(value = "argument", type = ClosureArgumentNode.class)
    abstract static class ObjectClosureArgumentNode extends ClosureArgumentNode {

        @Specialization(guards = "arg == null")
        Object doNull(@SuppressWarnings("unused") Object arg) {
            return NativePointer.NULL;
        }

        @Fallback
        Object doObject(Object arg) {
            return arg;
        }
    }

    // a long double arrives as the native memory holding it
    @NodeChild(value = "argument", type = ClosureArgumentNode.class)
    abstract static class BufferClosureArgumentNode extends ClosureArgumentNode {

        private final CachedTypeInfo type;

        BufferClosureArgumentNode(CachedTypeInfo type) {
            this.type = type;
        }

        @Specialization
        Object doBuffer(NativeArgumentBuffer.Pointer arg) {
            byte[] content = new byte[type.size];
            arg.prim.get(0, content);
            return new NativeBuffer.Array(content);
        }
    }
}
