/*
 * Wraps another closure argument node and converts the value it produces by dispatching on a small
 * bit set of which cases have been seen. Each wrapper's execute first evaluates its child and
 * tries only the cases recorded in stateBits. On a value no recorded case accepts, it leaves
 * compiled code, records the new case and runs it through executeAndSpecialize. The string and
 * object wrappers split null from non-null values, while the buffer wrapper accepts only
 * NativeArgumentBuffer.Pointer values. getCost reports how many cases are active.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(ClosureArgumentNode.class)
final class ClosureArgumentNodeFactory {

    @GeneratedBy(ClosureArgumentNode.StringClosureArgumentNode.class)
    static final class StringClosureArgumentNodeGen extends ClosureArgumentNode.StringClosureArgumentNode {

        /**
         * Child node whose result is the raw argument this wrapper converts. It is evaluated once
         * per execute, before any case is chosen.
         */
        @Child private ClosureArgumentNode argumentNode;

        /**
         * Bit 0b1 records that a null argument was seen and bit 0b10 that a non-null one was. It
         * is CompilationFinal, so compiled code treats the current bits as constants until
         * invalidated.
         */
        @CompilerDirectives.CompilationFinal private int stateBits;

        private StringClosureArgumentNodeGen(ClosureArgumentNode argument) {
            this.argumentNode = argument;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateBits_ = this.stateBits;
            Object argumentNodeValue_ = this.argumentNode.execute(frameValue);
            // Zero means nothing has been seen yet, so the first call always goes to
            // executeAndSpecialize.
            if (stateBits_ != 0) {
                if ((stateBits_ & 0b1) != 0 && (argumentNodeValue_ == null)) {
                    return doNull(argumentNodeValue_);
                } else {
                    // Null values only reach this test when the null bit is clear, and
                    // fallbackGuard then rejects them, so doString only ever gets non-null values
                    // here.
                    if ((stateBits_ & 0b10) != 0 && fallbackGuard(stateBits_, argumentNodeValue_)) {
                        return doString(argumentNodeValue_);
                    }
                }
            }
            // Compiled code relied on the old bits, so it is discarded before executeAndSpecialize
            // changes them.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNodeValue_);
        }

        /**
         * Sets the bit for the case the value falls into and runs that case. Bits are only ever
         * added, so once both are set later calls never come back here.
         */
        private Object executeAndSpecialize(Object argumentNodeValue) {
            int stateBits_ = this.stateBits;
            if ((argumentNodeValue == null)) {
                stateBits_ = stateBits_ | 0b1 /* add-active-null */;
                this.stateBits = stateBits_;
                return doNull(argumentNodeValue);
            }
            stateBits_ = stateBits_ | 0b10 /* add-active-fallback0 */;
            this.stateBits = stateBits_;
            return doString(argumentNodeValue);
        }

        @Override
        public NodeCost getCost() {
            int stateBits_ = this.stateBits;
            // Clearing the lowest set bit leaves zero only when at most one bit is set. For
            // example, 0b10 & 0b01 is 0 and gives MONOMORPHIC, while 0b11 & 0b10 is 0b10 and gives
            // POLYMORPHIC.
            if ((stateBits_ & (stateBits_ - 0b1)) == 0 /* is-single-active */) {
                if (stateBits_ == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                return NodeCost.MONOMORPHIC;
            }
            return NodeCost.POLYMORPHIC;
        }

        /**
         * Returns false only for a null value while the null case is not yet active, so that value
         * falls through to executeAndSpecialize and gets the null bit set.
         */
        private boolean fallbackGuard(int stateBits_, Object argumentNodeValue) {
            if (((stateBits_ & 0b1) == 0 /* is-not-active-null */) && (argumentNodeValue == null)) {
                return false;
            }
            return true;
        }

        /**
         * Factory for this wrapper; it wraps the given node as its child.
         */
        @NeverDefault
        public static ClosureArgumentNode.StringClosureArgumentNode create(ClosureArgumentNode argument) {
            return new StringClosureArgumentNodeGen(argument);
        }

    }

    @GeneratedBy(ClosureArgumentNode.ObjectClosureArgumentNode.class)
    static final class ObjectClosureArgumentNodeGen extends ClosureArgumentNode.ObjectClosureArgumentNode {

        @Child private ClosureArgumentNode argumentNode;

        @CompilerDirectives.CompilationFinal private int stateBits;

        private ObjectClosureArgumentNodeGen(ClosureArgumentNode argument) {
            this.argumentNode = argument;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateBits_ = this.stateBits;
            Object argumentNodeValue_ = this.argumentNode.execute(frameValue);
            if (stateBits_ != 0) {
                if ((stateBits_ & 0b1) != 0 && (argumentNodeValue_ == null)) {
                    return doNull(argumentNodeValue_);
                } else {
                    // As in the string wrapper, only non-null values pass this test.
                    if ((stateBits_ & 0b10) != 0 && fallbackGuard(stateBits_, argumentNodeValue_)) {
                        return doObject(argumentNodeValue_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNodeValue_);
        }

        private Object executeAndSpecialize(Object argumentNodeValue) {
            int stateBits_ = this.stateBits;
            if ((argumentNodeValue == null)) {
                stateBits_ = stateBits_ | 0b1 /* add-active-null */;
                this.stateBits = stateBits_;
                return doNull(argumentNodeValue);
            }
            stateBits_ = stateBits_ | 0b10 /* add-active-fallback0 */;
            this.stateBits = stateBits_;
            return doObject(argumentNodeValue);
        }

        @Override
        public NodeCost getCost() {
            int stateBits_ = this.stateBits;
            if ((stateBits_ & (stateBits_ - 0b1)) == 0 /* is-single-active */) {
                if (stateBits_ == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                return NodeCost.MONOMORPHIC;
            }
            return NodeCost.POLYMORPHIC;
        }

        private boolean fallbackGuard(int stateBits_, Object argumentNodeValue) {
            if (((stateBits_ & 0b1) == 0 /* is-not-active-null */) && (argumentNodeValue == null)) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static ClosureArgumentNode.ObjectClosureArgumentNode create(ClosureArgumentNode argument) {
            return new ObjectClosureArgumentNodeGen(argument);
        }

    }

    @GeneratedBy(ClosureArgumentNode.BufferClosureArgumentNode.class)
    static final class BufferClosureArgumentNodeGen extends ClosureArgumentNode.BufferClosureArgumentNode {

        @Child private ClosureArgumentNode argumentNode;

        @CompilerDirectives.CompilationFinal private int stateBits;

        /**
         * The cached type info goes to the parent's constructor before the child is stored.
         */
        private BufferClosureArgumentNodeGen(LibFFIType.CachedTypeInfo type, ClosureArgumentNode argument) {
            super(type);
            this.argumentNode = argument;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateBits_ = this.stateBits;
            Object argumentNodeValue_ = this.argumentNode.execute(frameValue);
            if (stateBits_ != 0) {
                // Only one case exists, bit 0b1, and it requires the child to produce a
                // NativeArgumentBuffer.Pointer.
                if ((stateBits_ & 0b1) != 0 && (argumentNodeValue_ instanceof NativeArgumentBuffer.Pointer)) {
                    NativeArgumentBuffer.Pointer argumentNodeValueCasted_ = (NativeArgumentBuffer.Pointer) argumentNodeValue_;
                    return doBuffer(argumentNodeValueCasted_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNodeValue_);
        }

        private Object executeAndSpecialize(Object argumentNodeValue) {
            int stateBits_ = this.stateBits;
            if ((argumentNodeValue instanceof NativeArgumentBuffer.Pointer)) {
                NativeArgumentBuffer.Pointer argumentNodeValueCasted0 = (NativeArgumentBuffer.Pointer) argumentNodeValue;
                stateBits_ = stateBits_ | 0b1 /* add-active-buffer */;
                this.stateBits = stateBits_;
                return doBuffer(argumentNodeValueCasted0);
            }
            // Any other value, null included, cannot be handled. The error names the child node
            // and the offending value.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argumentNode}, argumentNodeValue);
        }

        @Override
        public NodeCost getCost() {
            int stateBits_ = this.stateBits;
            // With a single possible bit the node can only be uninitialized or monomorphic.
            if (stateBits_ == 0) {
                return NodeCost.UNINITIALIZED;
            }
            return NodeCost.MONOMORPHIC;
        }

        @NeverDefault
        public static ClosureArgumentNode.BufferClosureArgumentNode create(LibFFIType.CachedTypeInfo type, ClosureArgumentNode argument) {
            return new BufferClosureArgumentNodeGen(type, argument);
        }

    }
}
