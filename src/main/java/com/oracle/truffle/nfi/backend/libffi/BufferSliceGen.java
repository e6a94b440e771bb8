/*
 * Makes SerializeArgumentNode.BufferSlice objects readable and writable as interop buffers by
 * registering an InteropLibrary export for that class when this holder class is initialized. The
 * export creates two kinds of library. The cached kind records the concrete class of the slice's
 * buffer when it is created and accepts only slices that agree with that class. The uncached kind
 * looks the class up again on every call. Both pass each buffer message to the BufferSlice method
 * of the same purpose. Writes also pass a buffer class, while short, int, long, float and double
 * reads all share readOther and take no class.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidBufferOffsetException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

@GeneratedBy(SerializeArgumentNode.BufferSlice.class)
final class BufferSliceGen {

    /**
     * Used only inside the accepts assertions, to check that a BufferSlice receiver does not also
     * name a dynamic dispatch target, since this export is bound to the receiver's class.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    /**
     * Holds only the static registration and nested types, so it is never instantiated.
     */
    private BufferSliceGen() {
    }

    static {
        // Runs once, when this class is initialized. After that, InteropLibrary lookups for
        // BufferSlice receivers can find this export.
        LibraryExport.register(SerializeArgumentNode.BufferSlice.class, new InteropLibraryExports());
    }

    @GeneratedBy(SerializeArgumentNode.BufferSlice.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary as the library and to BufferSlice as the
            // receiver class.
            super(InteropLibrary.class, SerializeArgumentNode.BufferSlice.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof SerializeArgumentNode.BufferSlice;
            InteropLibrary uncached = new Uncached();
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver0) {
            assert receiver0 instanceof SerializeArgumentNode.BufferSlice;
            return new Cached(receiver0);
        }

        @GeneratedBy(SerializeArgumentNode.BufferSlice.class)
        private static final class Cached extends InteropLibrary {
            /**
             * Marked compilation-final, so compiled code can treat the class as a constant. It is
             * written once in the constructor and not changed afterwards.
             */
            @CompilationFinal private Class<? extends NativeArgumentBuffer> bufferType;

            protected Cached(Object receiver0) {
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Reads the runtime class of the slice's buffer. For example, a slice whose buffer
                // is an instance of some NativeArgumentBuffer subclass S yields S.class. The cast
                // only narrows the static type that getClass returns.
                Class<? extends NativeArgumentBuffer> tempBufferType = (Class<? extends NativeArgumentBuffer>) receiver.buffer.getClass();
                // The fence makes every store before this point become visible no later than the
                // following write to bufferType. So a thread that sees the field set also sees the
                // earlier stores.
                VarHandle.storeStoreFence();
                this.bufferType = tempBufferType;
            }

            @Override
            public boolean accepts(Object receiver0) {
                // Only checked when assertions are enabled. It fails if a BufferSlice receiver
                // also answers DynamicDispatchLibrary.dispatch with a non-null class, which this
                // static export does not expect.
                assert !(receiver0 instanceof SerializeArgumentNode.BufferSlice) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver0) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver0 instanceof SerializeArgumentNode.BufferSlice && accepts_(receiver0);
            }

            @Override
            public boolean hasBufferElements(Object receiver0) {
                // Each message first asserts that the receiver is accepted and that this library
                // has been adopted into a node tree. Only then is the receiver cast, so the cast
                // relies on the acceptance check.
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Whether the slice reports buffer elements is decided by BufferSlice itself. This
                // method adds no logic beyond the cast.
                return receiver.hasBufferElements();
            }

            @Override
            public boolean isBufferWritable(Object receiver0) throws UnsupportedMessageException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // The slice decides writability and may throw UnsupportedMessageException, which
                // passes straight through to the caller.
                return receiver.isBufferWritable();
            }

            @Override
            public long getBufferSize(Object receiver0) throws UnsupportedMessageException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // The size comes from the slice. Offsets given to the read and write messages
                // below are relative to it, and the slice checks them.
                return receiver.getBufferSize();
            }

            @Override
            public NodeCost getCost() {
                // Reports a single specialization, because this instance serves slices with one
                // buffer class only.
                return NodeCost.MONOMORPHIC;
            }

            @Override
            public void writeBufferByte(Object receiver0, long byteOffset, byte value) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Passes the recorded buffer class rather than reading the buffer's class again.
                // This lets compiled code use the compilation-final value as a constant for the
                // write.
                receiver.writeBufferByte(byteOffset, value, bufferType);
            }

            @Override
            public void writeBufferShort(Object receiver0, ByteOrder order, long byteOffset, short value) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Shorts, ints, longs, floats and doubles follow the same pattern as bytes. The
                // byte order and offset are forwarded unchanged, together with the recorded buffer
                // class.
                receiver.writeBufferShort(order, byteOffset, value, bufferType);
            }

            @Override
            public void writeBufferInt(Object receiver0, ByteOrder order, long byteOffset, int value) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                receiver.writeBufferInt(order, byteOffset, value, bufferType);
            }

            @Override
            public void writeBufferLong(Object receiver0, ByteOrder order, long byteOffset, long value) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                receiver.writeBufferLong(order, byteOffset, value, bufferType);
            }

            @Override
            public void writeBufferFloat(Object receiver0, ByteOrder order, long byteOffset, float value) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                receiver.writeBufferFloat(order, byteOffset, value, bufferType);
            }

            @Override
            public void writeBufferDouble(Object receiver0, ByteOrder order, long byteOffset, double value) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                receiver.writeBufferDouble(order, byteOffset, value, bufferType);
            }

            @Override
            public byte readBufferByte(Object receiver0, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Reads take no buffer class. Byte reads go to readBufferByte, and any exceptions
                // it raises propagate unchanged.
                return receiver.readBufferByte(byteOffset);
            }

            @Override
            public short readBufferShort(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Short, int, long, float and double reads all go to the single readOther method,
                // with only the order and offset. The method's result is returned as the type this
                // message declares.
                return receiver.readOther(order, byteOffset);
            }

            @Override
            public int readBufferInt(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.readOther(order, byteOffset);
            }

            @Override
            public long readBufferLong(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.readOther(order, byteOffset);
            }

            @Override
            public float readBufferFloat(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.readOther(order, byteOffset);
            }

            @Override
            public double readBufferDouble(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.readOther(order, byteOffset);
            }

            @Override
            public void readBuffer(Object receiver0, long byteOffset, byte[] destination, int destinationOffset, int length) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Bulk copy from the slice into destination. The offset in the slice, the start
                // index in destination and the length are all forwarded, and range checks are left
                // to BufferSlice.readBuffer.
                receiver.readBuffer(byteOffset, destination, destinationOffset, length);
            }

            /**
             * Asks the slice whether it accepts the buffer class recorded at construction. The
             * result of this call is what limits the cached library to slices of one buffer class.
             */
            private boolean accepts_(Object receiver0) {
                SerializeArgumentNode.BufferSlice self = (SerializeArgumentNode.BufferSlice) receiver0;
                return (self.accepts(bufferType));
            }
        }

        @GeneratedBy(SerializeArgumentNode.BufferSlice.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @TruffleBoundary
            @Override
            public boolean accepts(Object receiver0) {
                assert !(receiver0 instanceof SerializeArgumentNode.BufferSlice) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver0) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same test as the cached accepts, except that accepts_ here reads the class from
                // the receiver itself instead of from a recorded field.
                return receiver0 instanceof SerializeArgumentNode.BufferSlice && accepts_(receiver0);
            }

            @Override
            public boolean isAdoptable() {
                // Returning false keeps this instance out of node trees. That is why none of its
                // messages calls assertAdopted.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports the most general cost, because any BufferSlice receiver may reach this
                // instance.
                return NodeCost.MEGAMORPHIC;
            }

            @TruffleBoundary
            @Override
            public boolean hasBufferElements(Object receiver0) {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Forwarded exactly as in the cached library, but behind a boundary and without an
                // adoption check.
                return receiver.hasBufferElements();
            }

            @TruffleBoundary
            @Override
            public boolean isBufferWritable(Object receiver0) throws UnsupportedMessageException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.isBufferWritable();
            }

            @TruffleBoundary
            @Override
            public long getBufferSize(Object receiver0) throws UnsupportedMessageException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.getBufferSize();
            }

            @TruffleBoundary
            @Override
            public void writeBufferByte(Object receiver0, long byteOffset, byte value) throws InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // The buffer class is read from the receiver on every call instead of being
                // recorded. A slice whose buffer is of class S therefore passes S.class, whatever
                // slices came before it.
                receiver.writeBufferByte(byteOffset, value, receiver.buffer.getClass());
            }

            @TruffleBoundary
            @Override
            public void writeBufferShort(Object receiver0, ByteOrder order, long byteOffset, short value) throws InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Same pattern for shorts: the order, offset and value are forwarded, and the
                // class is taken from this receiver's buffer at call time.
                receiver.writeBufferShort(order, byteOffset, value, receiver.buffer.getClass());
            }

            @TruffleBoundary
            @Override
            public void writeBufferInt(Object receiver0, ByteOrder order, long byteOffset, int value) throws InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Same pattern for ints, with the class read freshly from the receiver's buffer.
                receiver.writeBufferInt(order, byteOffset, value, receiver.buffer.getClass());
            }

            @TruffleBoundary
            @Override
            public void writeBufferLong(Object receiver0, ByteOrder order, long byteOffset, long value) throws InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Same pattern for longs, with the class read freshly from the receiver's buffer.
                receiver.writeBufferLong(order, byteOffset, value, receiver.buffer.getClass());
            }

            @TruffleBoundary
            @Override
            public void writeBufferFloat(Object receiver0, ByteOrder order, long byteOffset, float value) throws InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Same pattern for floats, with the class read freshly from the receiver's buffer.
                receiver.writeBufferFloat(order, byteOffset, value, receiver.buffer.getClass());
            }

            @TruffleBoundary
            @Override
            public void writeBufferDouble(Object receiver0, ByteOrder order, long byteOffset, double value) throws InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Same pattern for doubles, with the class read freshly from the receiver's
                // buffer.
                receiver.writeBufferDouble(order, byteOffset, value, receiver.buffer.getClass());
            }

            @TruffleBoundary
            @Override
            public byte readBufferByte(Object receiver0, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // Byte reads go to readBufferByte, as on the cached path. Reads never need a
                // buffer class.
                return receiver.readBufferByte(byteOffset);
            }

            @TruffleBoundary
            @Override
            public short readBufferShort(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // As on the cached path, short, int, long, float and double reads all share
                // readOther with only the order and offset.
                return receiver.readOther(order, byteOffset);
            }

            @TruffleBoundary
            @Override
            public int readBufferInt(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.readOther(order, byteOffset);
            }

            @TruffleBoundary
            @Override
            public long readBufferLong(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.readOther(order, byteOffset);
            }

            @TruffleBoundary
            @Override
            public float readBufferFloat(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.readOther(order, byteOffset);
            }

            @TruffleBoundary
            @Override
            public double readBufferDouble(Object receiver0, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                return receiver.readOther(order, byteOffset);
            }

            @TruffleBoundary
            @Override
            public void readBuffer(Object receiver0, long byteOffset, byte[] destination, int destinationOffset, int length) throws UnsupportedMessageException, InvalidBufferOffsetException {
                assert accepts(receiver0) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentNode.BufferSlice receiver = (SerializeArgumentNode.BufferSlice) receiver0;
                // The bulk copy is forwarded unchanged. Bounds on the offset, start index and
                // length are left to BufferSlice.readBuffer.
                receiver.readBuffer(byteOffset, destination, destinationOffset, length);
            }

            @TruffleBoundary
            private static boolean accepts_(Object receiver0) {
                SerializeArgumentNode.BufferSlice self = (SerializeArgumentNode.BufferSlice) receiver0;
                return (self.accepts(self.buffer.getClass()));
            }
        }
    }
}
