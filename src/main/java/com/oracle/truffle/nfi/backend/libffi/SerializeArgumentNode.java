/*
 * Writes interop values into the byte area and patch records of a NativeArgumentBuffer, with one
 * node kind per argument type. Each node writes at the buffer's current position. Numbers and
 * pointers are written directly, while strings, objects, Java arrays and the env go through
 * putObject, which reserves the slot and records a patch for the JNI library to fill. The pointer,
 * string, nullable, serializable and array nodes are DSL-generated and specialize on the value's
 * interop library. String and array nodes hand values that are not theirs to the pointer logic.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidBufferOffsetException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.api.SerializableLibrary;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.ArrayType;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.CachedTypeInfo;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.NullableType;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.StringType;
import com.oracle.truffle.nfi.backend.libffi.NativeArgumentBuffer.TypeTag;
import com.oracle.truffle.nfi.backend.libffi.SerializeArgumentNodeFactory.SerializePointerNodeGen;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// writes one argument (or a closure's return value) of its type into a NativeArgumentBuffer
abstract class SerializeArgumentNode extends Node {

    /**
     * Most writes take the slot width from size, for example putPointer writing 4 or 8 bytes.
     */
    final CachedTypeInfo type;

    SerializeArgumentNode(CachedTypeInfo type) {
        this.type = type;
    }

    abstract void execute(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException;

    /**
     * Wraps the rejected value as the single-element array that UnsupportedTypeException reports.
     */
    static UnsupportedTypeException unsupported(Object value) {
        return UnsupportedTypeException.create(new Object[]{value});
    }

    // the integer types, float and double
    static final class SerializeSimpleNode extends SerializeArgumentNode {

        /**
         * A dispatched library that caches up to three receiver classes before going generic.
         */
        @Child InteropLibrary interop = InteropLibrary.getFactory().createDispatched(3);

        SerializeSimpleNode(CachedTypeInfo type) {
            super(type);
        }

        @Override
        void execute(Object value, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
            try {
                // float and double both read the value through asDouble. For float, the double is
                // then narrowed to the nearest float, so 0.1 is stored as the float closest to
                // 0.1.
                switch (type.simpleType) {
                    case FLOAT:
                        buffer.putFloat((float) interop.asDouble(value));
                        return;
                    case DOUBLE:
                        buffer.putDouble(interop.asDouble(value));
                        return;
                }
                // asLong fails for non-numbers and for numbers outside the long range, and the
                // catch turns that into UnsupportedTypeException.
                long v = interop.asLong(value);
                // Example: a Byte holding -1 gives asLong -1, which is masked to 255, so the
                // 32-bit slot holds 0x000000FF rather than 0xFFFFFFFF.
                if (type.simpleType == NativeSimpleType.UINT32) {
                    // a variadic uint8 or uint16, promoted to uint32, arrives as NFI's byte or short
                    v = value instanceof Byte ? v & 0xFF : value instanceof Short ? v & 0xFFFF : v;
                }
                // The width comes from type.size, not the simple type, and the low bytes are kept:
                // 300 with size 1 writes (byte) 300 = 44. Any size other than 1, 2 or 4 writes all
                // 8 bytes.
                switch (type.size) {
                    case 1:
                        buffer.putInt8((byte) v);
                        break;
                    case 2:
                        buffer.putInt16((short) v);
                        break;
                    case 4:
                        buffer.putInt32((int) v);
                        break;
                    default:
                        buffer.putInt64(v);
                }
            } catch (UnsupportedMessageException ex) {
                throw unsupported(value);
            }
        }
    }

    /**
     * Accepts any value without checking it and records it as an OBJECT patch over type.size
     * reserved bytes.
     */
    static final class SerializeObjectNode extends SerializeArgumentNode {

        SerializeObjectNode(CachedTypeInfo type) {
            super(type);
        }

        @Override
        void execute(Object value, NativeArgumentBuffer buffer) {
            buffer.putObject(TypeTag.OBJECT, value, type.size);
        }
    }

    static final class SerializeEnvNode extends SerializeArgumentNode {

        SerializeEnvNode(CachedTypeInfo type) {
            super(type);
        }

        @Override
        void execute(Object value, NativeArgumentBuffer buffer) {
            // The passed value is ignored. The ENV patch carries no object and only reserves the
            // slot.
            buffer.putObject(TypeTag.ENV, null, type.size);
        }
    }

    /**
     * Writes a pointer-sized value: the value's native address, or 0 for an interop null. The fast
     * specializations handle values that already are pointers or nulls, and putGeneric also tries
     * toNative.
     */
    abstract static class SerializePointerNode extends SerializeArgumentNode {

        SerializePointerNode(CachedTypeInfo type) {
            super(type);
        }

        /**
         * If asPointer throws even though isPointer said yes, rewriteOn removes this
         * specialization and the call is retried on the remaining ones.
         */
        @Specialization(limit = "3", guards = "interop.isPointer(value)", rewriteOn = UnsupportedMessageException.class)
        void putPointer(Object value, NativeArgumentBuffer buffer,
                        @CachedLibrary("value") InteropLibrary interop) throws UnsupportedMessageException {
            buffer.putPointer(interop.asPointer(value), type.size);
        }

        @Specialization(limit = "3", guards = {"!interop.isPointer(value)", "interop.isNull(value)"})
        void putNull(@SuppressWarnings("unused") Object value, NativeArgumentBuffer buffer,
                        @SuppressWarnings("unused") @CachedLibrary("value") InteropLibrary interop) {
            buffer.putPointer(0, type.size);
        }

        /**
         * Once this case is used, it replaces putPointer and putNull for this node, so every later
         * value takes this path.
         */
        @Specialization(limit = "3", replaces = {"putPointer", "putNull"})
        void putGeneric(Object value, NativeArgumentBuffer buffer,
                        @CachedLibrary("value") InteropLibrary interop,
                        @Bind Node node,
                        @Bind("type.size") int size,
                        @Cached InlinedBranchProfile exception) throws UnsupportedTypeException {
            try {
                // A value that is neither a pointer nor null is first asked to go native. If
                // toNative leaves it without a pointer, asPointer throws and the catch rejects the
                // value.
                if (!interop.isPointer(value)) {
                    if (interop.isNull(value)) {
                        buffer.putPointer(0, size);
                        return;
                    }
                    interop.toNative(value);
                }
                buffer.putPointer(interop.asPointer(value), size);
            } catch (UnsupportedMessageException ex) {
                // The profile keeps the rejection path out of compiled code until it is first
                // taken.
                exception.enter(node);
                throw unsupported(value);
            }
        }
    }

    // a string argument: a NUL-terminated UTF-8 copy of an interop string, a pointer as it is, or NULL
    abstract static class SerializeStringNode extends SerializePointerNode {

        SerializeStringNode(StringType type) {
            super(type);
        }

        /**
         * A value that is already a pointer is passed as that pointer even if it is also a string.
         * Only strings without a pointer are copied.
         */
        @Specialization(limit = "3", guards = {"!interop.isPointer(value)", "interop.isString(value)"}, rewriteOn = UnsupportedMessageException.class)
        void putString(Object value, NativeArgumentBuffer buffer,
                        @CachedLibrary("value") InteropLibrary interop) throws UnsupportedMessageException {
            // The copied bytes, not the Java string, become the STRING patch's object.
            buffer.putObject(TypeTag.STRING, toCString(interop.asString(value)), type.size);
        }

        /**
         * Without this override, a string reaching putGeneric, for example after putString was
         * removed by its rewriteOn, would go through toNative instead of being copied.
         */
        @Override
        void putGeneric(Object value, NativeArgumentBuffer buffer, InteropLibrary interop, Node node, int size, InlinedBranchProfile exception) throws UnsupportedTypeException {
            if (!interop.isPointer(value) && interop.isString(value)) {
                try {
                    putString(value, buffer, interop);
                    return;
                } catch (UnsupportedMessageException ex) {
                    exception.enter(node);
                    throw unsupported(value);
                }
            }
            super.putGeneric(value, buffer, interop, node, size, exception);
        }

        @TruffleBoundary
        static byte[] toCString(String string) {
            // Example: "ab" encodes to 61 62, giving the three-byte array 61 62 00. The trailing
            // zero is the new array's default value and serves as the terminator.
            byte[] utf8 = string.getBytes(StandardCharsets.UTF_8);
            byte[] ret = new byte[utf8.length + 1];
            System.arraycopy(utf8, 0, ret, 0, utf8.length);
            return ret;
        }
    }

    /**
     * An interop null becomes a zero pointer of type.size bytes. Any other value is recorded
     * unchecked as an OBJECT patch.
     */
    abstract static class SerializeNullableNode extends SerializeArgumentNode {

        SerializeNullableNode(NullableType type) {
            super(type);
        }

        @Specialization(limit = "3")
        void putObject(Object value, NativeArgumentBuffer buffer,
                        @CachedLibrary("value") InteropLibrary interop) {
            if (interop.isNull(value)) {
                buffer.putPointer(0, type.size);
            } else {
                buffer.putObject(TypeTag.OBJECT, value, type.size);
            }
        }
    }

    // a value that serializes itself (NFI's long double) into a slice of the buffer
    abstract static class SerializeSerializableNode extends SerializeArgumentNode {

        SerializeSerializableNode(CachedTypeInfo type) {
            super(type);
        }

        @Specialization(limit = "3", guards = "serialize.isSerializable(value)")
        void doSerializable(Object value, NativeArgumentBuffer buffer,
                        @CachedLibrary("value") SerializableLibrary serialize) throws UnsupportedTypeException {
            // The slice covers type.size bytes from the current position. The serializer writes
            // through it with offsets relative to that start, and those writes use absolute
            // indexes that do not move the buffer's position.
            int position = buffer.position();
            try {
                serialize.serialize(value, new BufferSlice(buffer, position, type.size));
            } catch (UnsupportedMessageException ex) {
                throw unsupported(value);
            }
            // Therefore the position is advanced by hand: at position 16 with size 16, the next
            // argument starts at 32.
            buffer.position(position + type.size);
        }
    }

    abstract static class SerializeArrayNode extends SerializeArgumentNode {

        @Child GetTypeTagNode getTypeTag;

        SerializeArrayNode(ArrayType type) {
            super(type);
            // The array type supplies the tag node, so each array node recognizes only the Java
            // array classes of its own element type.
            this.getTypeTag = type.createGetTypeTagNode();
        }

        /**
         * Resolved through the context on each call, because the env belongs to the context and
         * not to the node.
         */
        boolean isHostObject(Object value) {
            return LibFFIContext.get(this).env.isHostObject(value);
        }

        Object asHostObject(Object value) {
            return LibFFIContext.get(this).env.asHostObject(value);
        }

        /**
         * A host object wrapping a matching Java array is unwrapped, so the patch holds the raw
         * array. Host objects of other classes get a null tag and fall to the later cases.
         */
        @Specialization(guards = {"isHostObject(value)", "tag != null"})
        void doHostObject(@SuppressWarnings("unused") Object value, NativeArgumentBuffer buffer,
                        @Bind("asHostObject(value)") Object hostObject,
                        @Bind("getTypeTag.execute(hostObject)") TypeTag tag) {
            buffer.putObject(tag, hostObject, type.size);
        }

        /**
         * Handles a raw Java array passed directly, without a host wrapper.
         */
        @Specialization(guards = "tag != null")
        void doArray(Object value, NativeArgumentBuffer buffer,
                        @Bind("getTypeTag.execute(value)") TypeTag tag) {
            buffer.putObject(tag, value, type.size);
        }

        /**
         * Anything without a tag, such as non-arrays or arrays of another element type, is handled
         * as a pointer: its native address, or 0 for null.
         */
        @Fallback
        void doInteropObject(Object value, NativeArgumentBuffer buffer,
                        @Cached("create(type)") SerializePointerNode serialize) throws UnsupportedTypeException {
            serialize.execute(value, buffer);
        }

        static SerializePointerNode create(CachedTypeInfo type) {
            return SerializePointerNodeGen.create(type);
        }
    }

    // the TypeTag of the Java arrays an array type takes, null for other values
    abstract static class GetTypeTagNode extends Node {

        /**
         * Returns null rather than throwing for a value that is not one of the accepted classes,
         * and the array node's guards treat null as no match.
         */
        abstract TypeTag execute(Object value);
    }

    abstract static class GetDoubleArrayTagNode extends GetTypeTagNode {

        @Specialization
        TypeTag doDoubleArray(@SuppressWarnings("unused") double[] array) {
            return TypeTag.DOUBLE_ARRAY;
        }

        @Fallback
        TypeTag doOther(@SuppressWarnings("unused") Object value) {
            return null;
        }
    }

    abstract static class GetFloatArrayTagNode extends GetTypeTagNode {

        @Specialization
        TypeTag doFloatArray(@SuppressWarnings("unused") float[] array) {
            return TypeTag.FLOAT_ARRAY;
        }

        @Fallback
        TypeTag doOther(@SuppressWarnings("unused") Object value) {
            return null;
        }
    }

    abstract static class GetLongArrayTagNode extends GetTypeTagNode {

        @Specialization
        TypeTag doLongArray(@SuppressWarnings("unused") long[] array) {
            return TypeTag.LONG_ARRAY;
        }

        @Fallback
        TypeTag doOther(@SuppressWarnings("unused") Object value) {
            return null;
        }
    }

    abstract static class GetIntArrayTagNode extends GetTypeTagNode {

        @Specialization
        TypeTag doIntArray(@SuppressWarnings("unused") int[] array) {
            return TypeTag.INT_ARRAY;
        }

        @Fallback
        TypeTag doOther(@SuppressWarnings("unused") Object value) {
            return null;
        }
    }

    /**
     * Accepts both 16-bit Java element types, short and char, each with its own tag.
     */
    abstract static class GetShortArrayTagNode extends GetTypeTagNode {

        @Specialization
        TypeTag doShortArray(@SuppressWarnings("unused") short[] array) {
            return TypeTag.SHORT_ARRAY;
        }

        @Specialization
        TypeTag doCharArray(@SuppressWarnings("unused") char[] array) {
            return TypeTag.CHAR_ARRAY;
        }

        @Fallback
        TypeTag doOther(@SuppressWarnings("unused") Object value) {
            return null;
        }
    }

    /**
     * Accepts both boolean[] and byte[], each with its own tag.
     */
    abstract static class GetByteArrayTagNode extends GetTypeTagNode {

        @Specialization
        TypeTag doBooleanArray(@SuppressWarnings("unused") boolean[] array) {
            return TypeTag.BOOLEAN_ARRAY;
        }

        @Specialization
        TypeTag doByteArray(@SuppressWarnings("unused") byte[] array) {
            return TypeTag.BYTE_ARRAY;
        }

        @Fallback
        TypeTag doOther(@SuppressWarnings("unused") Object value) {
            return null;
        }
    }

    // the part of a buffer that a serializable value writes itself into
    @ExportLibrary(InteropLibrary.class)
    static final class BufferSlice implements TruffleObject {

        /**
         * Writes go into this buffer's prim at absolute indexes, so they leave its position
         * unchanged.
         */
        final NativeArgumentBuffer buffer;
        private final int offset;
        private final int size;

        BufferSlice(NativeArgumentBuffer buffer, int offset, int size) {
            this.buffer = buffer;
            this.offset = offset;
            this.size = size;
        }

        boolean accepts(Class<? extends NativeArgumentBuffer> bufferType) {
            return buffer.getClass() == bufferType;
        }

        /**
         * Bounds are checked against the slice, not the whole buffer. With size 16, an 8-byte
         * write at offset 8 passes, while one at offset 9 fails because 9 > 16 - 8. The returned
         * index is absolute in prim.
         */
        private int index(long byteOffset, int length) throws InvalidBufferOffsetException {
            if (byteOffset < 0 || byteOffset > size - length) {
                throw InvalidBufferOffsetException.create(byteOffset, length);
            }
            return offset + (int) byteOffset;
        }

        @ExportMessage
        boolean hasBufferElements() {
            return true;
        }

        @ExportMessage
        boolean isBufferWritable() {
            return true;
        }

        @ExportMessage
        long getBufferSize() {
            return size;
        }

        /**
         * castExact with the cached class lets compiled code see the concrete buffer subclass. The
         * uncached form reads the class on each call.
         */
        @ExportMessage
        void writeBufferByte(long byteOffset, byte value, @Cached(value = "buffer.getClass()", allowUncached = true) Class<? extends NativeArgumentBuffer> bufferType) throws InvalidBufferOffsetException {
            CompilerDirectives.castExact(buffer, bufferType).prim.put(index(byteOffset, 1), value);
        }

        @ExportMessage
        void writeBufferShort(ByteOrder order, long byteOffset, short value, @Cached(value = "buffer.getClass()", allowUncached = true) Class<? extends NativeArgumentBuffer> bufferType) throws InvalidBufferOffsetException {
            // prim is always in native order, so a value is byte-swapped when another order is
            // requested. Example: 0x0102 written big-endian on a little-endian machine is swapped
            // to 0x0201, which lands as the bytes 01 02.
            CompilerDirectives.castExact(buffer, bufferType).prim.putShort(index(byteOffset, 2), order == ByteOrder.nativeOrder() ? value : Short.reverseBytes(value));
        }

        @ExportMessage
        void writeBufferInt(ByteOrder order, long byteOffset, int value, @Cached(value = "buffer.getClass()", allowUncached = true) Class<? extends NativeArgumentBuffer> bufferType) throws InvalidBufferOffsetException {
            CompilerDirectives.castExact(buffer, bufferType).prim.putInt(index(byteOffset, 4), order == ByteOrder.nativeOrder() ? value : Integer.reverseBytes(value));
        }

        @ExportMessage
        void writeBufferLong(ByteOrder order, long byteOffset, long value, @Cached(value = "buffer.getClass()", allowUncached = true) Class<? extends NativeArgumentBuffer> bufferType) throws InvalidBufferOffsetException {
            CompilerDirectives.castExact(buffer, bufferType).prim.putLong(index(byteOffset, 8), order == ByteOrder.nativeOrder() ? value : Long.reverseBytes(value));
        }

        @ExportMessage
        void writeBufferFloat(ByteOrder order, long byteOffset, float value, @Cached(value = "buffer.getClass()", allowUncached = true) Class<? extends NativeArgumentBuffer> bufferType) throws InvalidBufferOffsetException {
            // Float and double writes reuse the integer writes on their raw bit patterns, so NaN
            // payloads are kept bit for bit.
            writeBufferInt(order, byteOffset, Float.floatToRawIntBits(value), bufferType);
        }

        @ExportMessage
        void writeBufferDouble(ByteOrder order, long byteOffset, double value, @Cached(value = "buffer.getClass()", allowUncached = true) Class<? extends NativeArgumentBuffer> bufferType) throws InvalidBufferOffsetException {
            writeBufferLong(order, byteOffset, Double.doubleToRawLongBits(value), bufferType);
        }

        @ExportMessage
        byte readBufferByte(long byteOffset) throws InvalidBufferOffsetException {
            // Reads go straight to prim through the same bounds check, without the class cast.
            return buffer.prim.get(index(byteOffset, 1));
        }

        @ExportMessage
        void readBuffer(long byteOffset, byte[] destination, int destinationOffset, int length) throws InvalidBufferOffsetException {
            buffer.prim.get(index(byteOffset, length), destination, destinationOffset, length);
        }

        // the slice is for writing: wider reads are not supported
        @ExportMessage(name = "readBufferShort")
        @ExportMessage(name = "readBufferInt")
        @ExportMessage(name = "readBufferLong")
        @ExportMessage(name = "readBufferFloat")
        @ExportMessage(name = "readBufferDouble")
        @SuppressWarnings("unused")
        <T> T readOther(ByteOrder order, long byteOffset) throws UnsupportedMessageException {
            throw UnsupportedMessageException.create();
        }
    }
}
