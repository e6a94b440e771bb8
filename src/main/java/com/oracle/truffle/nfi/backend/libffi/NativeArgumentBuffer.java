package com.oracle.truffle.nfi.backend.libffi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * The values of a call's arguments, laid out as the JNI library reads them: each argument at the
 * next offset aligned for its type. Values that the JNI library must turn into pointers or
 * handles (strings, objects, arrays, the env) are recorded as patches: offset, TypeTag and object.
 */
abstract class NativeArgumentBuffer {

    // the ordinals are shared with the JNI library
    enum TypeTag {
        OBJECT,
        STRING,
        ENV,
        BOOLEAN_ARRAY,
        BYTE_ARRAY,
        CHAR_ARRAY,
        SHORT_ARRAY,
        INT_ARRAY,
        LONG_ARRAY,
        FLOAT_ARRAY,
        DOUBLE_ARRAY
    }

    final ByteBuffer prim;
    final int[] patches;
    final Object[] objects;
    int patchCount;

    NativeArgumentBuffer(ByteBuffer prim, int maxPatches) {
        this.prim = prim.order(ByteOrder.nativeOrder());
        this.patches = new int[maxPatches];
        this.objects = new Object[maxPatches];
    }

    int position() {
        return prim.position();
    }

    void position(int position) {
        prim.position(position);
    }

    void align(int alignment) {
        prim.position((prim.position() + alignment - 1) & -alignment);
    }

    void putInt8(byte value) {
        prim.put(value);
    }

    void putInt16(short value) {
        prim.putShort(value);
    }

    void putInt32(int value) {
        prim.putInt(value);
    }

    void putInt64(long value) {
        prim.putLong(value);
    }

    void putFloat(float value) {
        prim.putFloat(value);
    }

    void putDouble(double value) {
        prim.putDouble(value);
    }

    void putPointer(long value, int size) {
        if (size == 4) {
            prim.putInt((int) value);
        } else {
            prim.putLong(value);
        }
    }

    void putObject(TypeTag tag, Object value, int size) {
        int position = prim.position();
        patches[patchCount] = (position << 4) | tag.ordinal();
        objects[patchCount++] = value;
        prim.position(position + size);
    }

    // the arguments of a call, in a Java array
    static final class Array extends NativeArgumentBuffer {

        Array(int primSize, int maxPatches) {
            super(ByteBuffer.wrap(new byte[primSize]), maxPatches);
        }
    }

    // native memory the JNI library hands over: a closure's argument or return value
    static final class Pointer extends NativeArgumentBuffer {

        Pointer(ByteBuffer memory) {
            super(memory, 1);
        }
    }
}
