/*
 * Wraps a byte array so it can be handed to other languages as a read-only interop buffer, and
 * copied into another buffer through SerializableLibrary. Each typed read first goes through
 * check, which tests the offset against the array length and narrows it to an int. The read then
 * takes bytes from the array directly, or through a ByteBuffer view in the caller's byte order.
 * The constructor keeps the given array as is, so later changes to it show through every read.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidBufferOffsetException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.api.SerializableLibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// a native value held as bytes (the platform's long double)
abstract class NativeBuffer implements TruffleObject {

    @ExportLibrary(SerializableLibrary.class)
    @ExportLibrary(InteropLibrary.class)
    static final class Array extends NativeBuffer {

        /**
         * Raw bytes of the value; its length is both the size reported by getBufferSize and the
         * number of bytes serialize writes.
         */
        final byte[] content;

        Array(byte[] content) {
            this.content = content;
        }

        @ExportMessage
        boolean isSerializable() {
            return true;
        }

        @ExportMessage
        void serialize(Object targetBuffer,
                        @CachedLibrary(limit = "1") InteropLibrary interop) {
            // Writes the bytes one at a time to offsets 0 through content.length - 1 of the
            // target. The target must be a writable interop buffer at least that long, because
            // either interop exception becomes an internal error rather than reaching the caller.
            try {
                for (int i = 0; i < content.length; i++) {
                    interop.writeBufferByte(targetBuffer, i, content[i]);
                }
            } catch (UnsupportedMessageException | InvalidBufferOffsetException ex) {
                throw CompilerDirectives.shouldNotReachHere(ex);
            }
        }

        @ExportMessage
        boolean hasBufferElements() {
            return true;
        }

        @ExportMessage
        long getBufferSize() {
            return content.length;
        }

        /**
         * Accepts an access of length bytes only if it lies wholly inside content. For a 16-byte
         * array, an 8-byte read at offset 8 passes (8 > 16 - 8 is false), while offset 9 or -1
         * throws. After the test the offset is at most content.length - length, so the cast to int
         * cannot lose bits. The profile marks the failure path as rare.
         */
        private int check(long byteOffset, int length, Node node, InlinedBranchProfile exception) throws InvalidBufferOffsetException {
            if (byteOffset < 0 || byteOffset > content.length - length) {
                exception.enter(node);
                throw InvalidBufferOffsetException.create(byteOffset, length);
            }
            return (int) byteOffset;
        }

        /**
         * Builds a fresh view over the same array on each call, so every read gets the byte order
         * it asked for without sharing a mutable order or position between calls.
         */
        private ByteBuffer buffer(ByteOrder order) {
            return ByteBuffer.wrap(content).order(order);
        }

        @ExportMessage
        byte readBufferByte(long byteOffset, @Bind Node node, @Cached InlinedBranchProfile exception) throws InvalidBufferOffsetException {
            return content[check(byteOffset, 1, node, exception)];
        }

        @ExportMessage
        void readBuffer(long byteOffset, byte[] destination, int destinationOffset, int length, @Bind Node node, @Cached InlinedBranchProfile exception) throws InvalidBufferOffsetException {
            // Only the source range is checked here; the destination range is left to
            // System.arraycopy itself.
            System.arraycopy(content, check(byteOffset, length, node, exception), destination, destinationOffset, length);
        }

        @ExportMessage
        short readBufferShort(ByteOrder order, long byteOffset, @Bind Node node, @Cached InlinedBranchProfile exception) throws InvalidBufferOffsetException {
            // Uses the absolute ByteBuffer getter, so the checked offset is read directly and the
            // view's position plays no part.
            return buffer(order).getShort(check(byteOffset, 2, node, exception));
        }

        @ExportMessage
        int readBufferInt(ByteOrder order, long byteOffset, @Bind Node node, @Cached InlinedBranchProfile exception) throws InvalidBufferOffsetException {
            return buffer(order).getInt(check(byteOffset, 4, node, exception));
        }

        @ExportMessage
        long readBufferLong(ByteOrder order, long byteOffset, @Bind Node node, @Cached InlinedBranchProfile exception) throws InvalidBufferOffsetException {
            return buffer(order).getLong(check(byteOffset, 8, node, exception));
        }

        @ExportMessage
        float readBufferFloat(ByteOrder order, long byteOffset, @Bind Node node, @Cached InlinedBranchProfile exception) throws InvalidBufferOffsetException {
            return buffer(order).getFloat(check(byteOffset, 4, node, exception));
        }

        @ExportMessage
        double readBufferDouble(ByteOrder order, long byteOffset, @Bind Node node, @Cached InlinedBranchProfile exception) throws InvalidBufferOffsetException {
            return buffer(order).getDouble(check(byteOffset, 8, node, exception));
        }
    }
}
