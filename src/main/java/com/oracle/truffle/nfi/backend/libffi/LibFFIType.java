/*
 * Builds the backend's type objects from NFI's simple types. Each type supplies what a call needs:
 * a node that writes an argument into the argument buffer, an optional wrapper for a closure's
 * incoming argument, and a conversion of a call's return bytes into a Java value. createSimpleType
 * picks a CachedTypeInfo subclass by NativeSimpleType, and the subclass fixes the kind code that
 * tells the JNI library how to move the value. Size and alignment are read through LibFFIContext
 * from the native ffi type handle when the info is built. LibFFIType only wraps that info.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNodeFactory.BufferClosureArgumentNodeGen;
import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNodeFactory.ObjectClosureArgumentNodeGen;
import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNodeFactory.StringClosureArgumentNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.SerializeEnvNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.SerializeObjectNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.SerializeSimpleNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNode.GetTypeTagNode;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.GetByteArrayTagNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.GetDoubleArrayTagNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.GetFloatArrayTagNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.GetIntArrayTagNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.GetLongArrayTagNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.GetShortArrayTagNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.SerializeArrayNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.SerializeNullableNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.SerializePointerNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.SerializeSerializableNodeGen;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.SerializeStringNodeGen;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// the backend's type objects, as NFI gets them from NFIBackendLibrary
final class LibFFIType {

    // how the JNI library treats a value of the type (closure arguments and returns, call returns)
    static final int KIND_PRIMITIVE = 0;
    static final int KIND_OBJECT = 1;
    static final int KIND_STRING = 2;
    static final int KIND_POINTER = 3;
    static final int KIND_BUFFER = 4;
    static final int KIND_ENV = 5;
    static final int KIND_VOID = 6;

    final CachedTypeInfo typeInfo;

    LibFFIType(CachedTypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    /**
     * FP80 and FP128 become BufferType, and STRING, OBJECT and NULLABLE get their own types. Every
     * other value, VOID and POINTER included, becomes a SimpleType; ArrayType and EnvType are
     * never built here.
     */
    static LibFFIType createSimpleType(NativeSimpleType type, long ffiType) {
        switch (type) {
            case FP80:
            case FP128:
                return new LibFFIType(new BufferType(type, ffiType));
            case STRING:
                return new LibFFIType(new StringType(ffiType));
            case OBJECT:
                return new LibFFIType(new ObjectType(ffiType));
            case NULLABLE:
                return new LibFFIType(new NullableType(ffiType));
            default:
                return new LibFFIType(new SimpleType(type, ffiType));
        }
    }

    // the part of a type that signatures are cached on
    abstract static class CachedTypeInfo {

        final NativeSimpleType simpleType;
        final long ffiType;
        final int size;
        final int alignment;
        final int kind;

        CachedTypeInfo(NativeSimpleType simpleType, long ffiType, int kind) {
            this.simpleType = simpleType;
            this.ffiType = ffiType;
            this.size = LibFFIContext.getFFITypeSize(ffiType);
            // The floor of 1 matters for NativeArgumentBuffer.align. With alignment 8, position 13
            // becomes (13+7)&-8 = 16, but an alignment of 0 would mask with 0 and reset the
            // position to 0.
            this.alignment = Math.max(1, LibFFIContext.getFFITypeAlignment(ffiType));
            this.kind = kind;
        }

        /**
         * SimpleType returns null for VOID, so callers must handle a missing serializer.
         */
        abstract SerializeArgumentNode createSerializeArgumentNode();

        /**
         * By default the closure argument passes through unchanged; the buffer, string and object
         * types wrap it.
         */
        ClosureArgumentNode createClosureArgumentNode(ClosureArgumentNode argument) {
            return argument;
        }

        // the value of a call's return, from the bytes libffi wrote and the JNI library's object
        Object fromNative(byte[] ret, Object retObject) {
            // The first eight bytes are read as a native-order long and wrapped as a pointer. This
            // covers POINTER and any other type without its own case, and ret shorter than eight
            // bytes makes getLong throw IndexOutOfBoundsException.
            return new NativePointer(ByteBuffer.wrap(ret).order(ByteOrder.nativeOrder()).getLong(0));
        }
    }

    // void, the integer types, float, double and pointer
    static final class SimpleType extends CachedTypeInfo {

        SimpleType(NativeSimpleType simpleType, long ffiType) {
            // VOID maps to KIND_VOID, POINTER to KIND_POINTER, and every other simple type to
            // KIND_PRIMITIVE.
            super(simpleType, ffiType, simpleType == NativeSimpleType.VOID ? KIND_VOID : simpleType == NativeSimpleType.POINTER ? KIND_POINTER : KIND_PRIMITIVE);
        }

        @Override
        SerializeArgumentNode createSerializeArgumentNode() {
            switch (simpleType) {
                case VOID:
                    return null;
                case POINTER:
                    return SerializePointerNodeGen.create(this);
                default:
                    return new SerializeSimpleNode(this);
            }
        }

        @Override
        Object fromNative(byte[] ret, Object retObject) {
            // Values are read at offset 0 in native order, and unsigned types come back as the
            // signed Java type of the same width. For example, a UINT8 byte 0xFF returns (byte)
            // -1.
            ByteBuffer buffer = ByteBuffer.wrap(ret).order(ByteOrder.nativeOrder());
            switch (simpleType) {
                case VOID:
                    // A void call still yields a value, the null pointer, rather than Java null.
                    return NativePointer.NULL;
                case UINT8:
                case SINT8:
                    return buffer.get(0);
                case UINT16:
                case SINT16:
                    return buffer.getShort(0);
                case UINT32:
                case SINT32:
                    return buffer.getInt(0);
                case UINT64:
                case SINT64:
                    return buffer.getLong(0);
                case FLOAT:
                    return buffer.getFloat(0);
                case DOUBLE:
                    return buffer.getDouble(0);
                default:
                    // POINTER and any remaining simple type fall through to the eight-byte pointer
                    // read.
                    return super.fromNative(ret, retObject);
            }
        }
    }

    // the platform's long double (fp80 or fp128): serialized by NFI's values, returned as a buffer
    static final class BufferType extends CachedTypeInfo {

        BufferType(NativeSimpleType simpleType, long ffiType) {
            super(simpleType, ffiType, KIND_BUFFER);
        }

        @Override
        SerializeArgumentNode createSerializeArgumentNode() {
            return SerializeSerializableNodeGen.create(this);
        }

        @Override
        ClosureArgumentNode createClosureArgumentNode(ClosureArgumentNode argument) {
            return BufferClosureArgumentNodeGen.create(this, argument);
        }

        @Override
        Object fromNative(byte[] ret, Object retObject) {
            // Copies only the first size bytes, so the result does not hold the rest of the return
            // area.
            return new NativeBuffer.Array(Arrays.copyOf(ret, size));
        }
    }

    static final class StringType extends CachedTypeInfo {

        StringType(long ffiType) {
            super(NativeSimpleType.STRING, ffiType, KIND_STRING);
        }

        @Override
        SerializeArgumentNode createSerializeArgumentNode() {
            return SerializeStringNodeGen.create(this);
        }

        @Override
        ClosureArgumentNode createClosureArgumentNode(ClosureArgumentNode argument) {
            return StringClosureArgumentNodeGen.create(argument);
        }

        @Override
        Object fromNative(byte[] ret, Object retObject) {
            // A null retObject becomes NativePointer.NULL instead of Java null. Otherwise the JNI
            // library's bytes are decoded as UTF-8.
            return retObject == null ? NativePointer.NULL : new String((byte[]) retObject, StandardCharsets.UTF_8);
        }
    }

    static class ObjectType extends CachedTypeInfo {

        ObjectType(long ffiType) {
            this(NativeSimpleType.OBJECT, ffiType);
        }

        /**
         * Lets NullableType keep object handling while reporting its own simpleType.
         */
        ObjectType(NativeSimpleType simpleType, long ffiType) {
            super(simpleType, ffiType, KIND_OBJECT);
        }

        @Override
        SerializeArgumentNode createSerializeArgumentNode() {
            return new SerializeObjectNode(this);
        }

        @Override
        ClosureArgumentNode createClosureArgumentNode(ClosureArgumentNode argument) {
            return ObjectClosureArgumentNodeGen.create(argument);
        }

        @Override
        Object fromNative(byte[] ret, Object retObject) {
            // A null object return is mapped to NativePointer.NULL; any other object is returned
            // as is.
            return retObject == null ? NativePointer.NULL : retObject;
        }
    }

    // an object argument that may be null
    static final class NullableType extends ObjectType {

        NullableType(long ffiType) {
            super(NativeSimpleType.NULLABLE, ffiType);
        }

        @Override
        SerializeArgumentNode createSerializeArgumentNode() {
            // Only the serializer differs; closure arguments and returns are handled as for
            // OBJECT.
            return SerializeNullableNodeGen.create(this);
        }
    }

    // the env argument: the JNI library passes its environment for the calling thread
    static final class EnvType extends CachedTypeInfo {

        EnvType(long ffiType) {
            // simpleType is null here, so an EnvType must never reach a switch on simpleType,
            // where a null enum throws NullPointerException.
            super(null, ffiType, KIND_ENV);
        }

        @Override
        SerializeArgumentNode createSerializeArgumentNode() {
            return new SerializeEnvNode(this);
        }
    }

    // [sint8] ... [double]: a pointer to the elements of a Java array
    static final class ArrayType extends CachedTypeInfo {

        final NativeSimpleType elementType;

        ArrayType(NativeSimpleType elementType, long ffiType) {
            // Arrays travel as pointers (simpleType POINTER, KIND_POINTER), while elementType is
            // kept apart to choose the array's tag.
            super(NativeSimpleType.POINTER, ffiType, KIND_POINTER);
            this.elementType = elementType;
        }

        static boolean isElementType(NativeSimpleType type) {
            // This test depends on NativeSimpleType declaring UINT8 through DOUBLE contiguously,
            // so reordering that enum changes which types count as elements.
            return type.ordinal() >= NativeSimpleType.UINT8.ordinal() && type.ordinal() <= NativeSimpleType.DOUBLE.ordinal();
        }

        GetTypeTagNode createGetTypeTagNode() {
            // Signed and unsigned types of one width share a Java array tag, and any element type
            // not listed, DOUBLE included, gets the double-array tag.
            switch (elementType) {
                case UINT8:
                case SINT8:
                    return GetByteArrayTagNodeGen.create();
                case UINT16:
                case SINT16:
                    return GetShortArrayTagNodeGen.create();
                case UINT32:
                case SINT32:
                    return GetIntArrayTagNodeGen.create();
                case UINT64:
                case SINT64:
                    return GetLongArrayTagNodeGen.create();
                case FLOAT:
                    return GetFloatArrayTagNodeGen.create();
                default:
                    return GetDoubleArrayTagNodeGen.create();
            }
        }

        @Override
        SerializeArgumentNode createSerializeArgumentNode() {
            return SerializeArrayNodeGen.create(this);
        }
    }
}
