/*
 * Calls a native function at an address through a LibFFISignature, choosing how to make the call
 * from state kept outside the node. Uncached is a shared singleton that always uses the uncached
 * indirect call. Inlined stores its state in three fields of the node it is inlined into. Those
 * fields hold a state bit set, a list of up to three direct calls keyed by the identity of the
 * signature's info, and an indirect call. When a fourth distinct signature info appears, the list
 * is dropped and every later call uses the indirect call. prepareForAOT switches straight to the
 * indirect call, and the first interpreted call afterwards clears that state and starts over.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;

import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(FunctionExecuteNode.class)
final class FunctionExecuteNodeGen {

    /**
     * A single instance serves every caller because it keeps no state.
     */
    private static final FunctionExecuteNodeGen.Uncached UNCACHED = new FunctionExecuteNodeGen.Uncached();

    @NeverDefault
    public static FunctionExecuteNode getUncached() {
        return FunctionExecuteNodeGen.UNCACHED;
    }

    /**
     * The target must supply 3 state bits and two Node reference fields, which the constructor
     * reads at indices 0, 1 and 2.
     */
    @NeverDefault
    public static FunctionExecuteNode inline(@InlineSupport.RequiredField(value = InlineSupport.StateField.class, bits = 3) @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Node.class) @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Node.class) InlineSupport.InlineTarget target) {
        return new FunctionExecuteNodeGen.Inlined(target);
    }

    @DenyReplace
    @GeneratedBy(FunctionExecuteNode.class)
    private static final class CachedSignatureData extends Node implements DSLSupport.SpecializationDataNode {

        /**
         * Entries form a list with the newest at the head. Each entry pairs one signature info
         * with a direct call built for it.
         */
        @Child CachedSignatureData next;
        @CompilerDirectives.CompilationFinal LibFFISignature.CachedSignatureInfo cachedInfo;
        @Child DirectCallNode execute;

        CachedSignatureData(CachedSignatureData next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

    }

    @DenyReplace
    @GeneratedBy(FunctionExecuteNode.class)
    private static final class Inlined extends FunctionExecuteNode implements GenerateAOT.Provider {

        /**
         * Bit 0b1 means prepared for AOT, 0b10 means the signature list is in use, and 0b100 means
         * the indirect call is in use.
         */
        private final InlineSupport.StateField stateBits;
        private final InlineSupport.ReferenceField<CachedSignatureData> cachedSignatureCache;
        private final InlineSupport.ReferenceField<IndirectCallNode> genericExecuteCall;

        private Inlined(InlineSupport.InlineTarget target) {
            assert target.getTargetClass().isAssignableFrom(FunctionExecuteNode.class);
            stateBits = target.getState(0, 3);
            cachedSignatureCache = target.getReference(1, CachedSignatureData.class);
            genericExecuteCall = target.getReference(2, IndirectCallNode.class);
        }

        @Override
        @ExplodeLoop
        public Object execute(Node inliningTarget, long address, LibFFISignature signature, Object[] args) throws ArityException, UnsupportedTypeException {
            int stateBits = this.stateBits.get(inliningTarget);
            // A node prepared for AOT takes the slow path once in the interpreter, so
            // executeAndSpecialize can reset the prepared state.
            if (CompilerDirectives.inInterpreter() && (stateBits & 1) != 0 /* is-AOT-initialized */) {
                return executeAndSpecialize(inliningTarget, address, signature, args);
            }
            if ((stateBits & 0b110) != 0 /* is-active-cachedSignature || is-active-genericExecute */) {
                if ((stateBits & 0b10) != 0 /* is-active-cachedSignature */) {
                    CachedSignatureData s0_ = cachedSignatureCache.get(inliningTarget);
                    if ((s0_ != null)) {
                        do {
                            // Signature infos are matched by identity, not equality, so two equal
                            // but distinct infos use separate entries.
                            if ((signature.signatureInfo == s0_.cachedInfo)) {
                                return cachedSignature(address, signature, args, s0_.cachedInfo, s0_.execute);
                            }
                            s0_ = s0_.next;
                        } while (s0_ != null);
                    }
                }
                if ((stateBits & 0b100) != 0 /* is-active-genericExecute */) {
                    IndirectCallNode genericExecuteCallNode_ = this.genericExecuteCall.get(inliningTarget);
                    // The bit can be set while the field is still null, for example after
                    // resetAOT. That case falls through to re-specialization.
                    if (genericExecuteCallNode_ != null) {
                        return genericExecute(address, signature, args, genericExecuteCallNode_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(inliningTarget, address, signature, args);
        }

        /**
         * Adds a list entry or switches to the indirect call, then performs the call by the chosen
         * route. It retries when another thread changes the list first.
         */
        private Object executeAndSpecialize(Node inliningTarget, long address, LibFFISignature signature, Object[] args) {
            int stateBits = this.stateBits.get(inliningTarget);
            // Clears the AOT state so that specialization restarts from an empty state.
            if ((stateBits & 0b1) != 0 /* is-AOT-initialized */) {
                resetAOT(inliningTarget);
                stateBits = this.stateBits.get(inliningTarget);
            }
            // Once the indirect call is active, no new list entries are ever added.
            if ((stateBits & 0b100) == 0 /* is-not-active-genericExecute */) {
                while (true) {
                    int count0_ = 0;
                    CachedSignatureData s0_ = cachedSignatureCache.getVolatile(inliningTarget);
                    CachedSignatureData s0_original = s0_;
                    if ((s0_ != null)) {
                        do {
                            if ((signature.signatureInfo == s0_.cachedInfo)) {
                                break;
                            }
                            s0_ = s0_.next;
                            count0_++;
                        } while (s0_ != null);
                    }
                    // A new entry is added only if nothing matched and fewer than 3 entries were
                    // walked. With three cached infos A, B and C and a new info D, the count
                    // reaches 3, no entry is added, and control goes to the generic path.
                    if (s0_ == null && count0_ < (3)) {
                        {
                            // The new entry points at the head read before the walk, so it becomes
                            // the new head.
                            s0_ = inliningTarget.insert(new CachedSignatureData(s0_original));
                            s0_.cachedInfo = signature.signatureInfo;
                            s0_.execute = s0_.insert(createCachedSignatureCall(s0_.cachedInfo));
                            Objects.requireNonNull(s0_.execute, "Specialization 'cachedSignature(long, LibFFISignature, Object[], CachedSignatureInfo, DirectCallNode)' cache 'execute' returned a 'null' default value. " + "The cache initializer must never return a default value for this cache. " + "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        }
                        // Publishes only if the head is unchanged. Otherwise the new entry is
                        // discarded and the walk is repeated against the current list.
                        if (!this.cachedSignatureCache.compareAndSet(inliningTarget, s0_original, s0_)) {
                            continue;
                        }
                        stateBits = stateBits | 0b10 /* add-active-cachedSignature */;
                        this.stateBits.set(inliningTarget, stateBits);
                    }
                    if (s0_ != null) {
                        return cachedSignature(address, signature, args, s0_.cachedInfo, s0_.execute);
                    }
                    break;
                }
            }
            // Orders the earlier writes before the new fields and bits are published, so a thread
            // that sees the new state sees fully set fields.
            VarHandle.storeStoreFence();
            this.genericExecuteCall.set(inliningTarget, inliningTarget.insert(IndirectCallNode.create()));
            // Dropping the list and its bit together means execute never returns to the direct
            // calls.
            this.cachedSignatureCache.set(inliningTarget, null);
            stateBits = (stateBits & ~(0b10)) /* remove-active-cachedSignature */;
            stateBits = stateBits | 0b100 /* add-active-genericExecute */;
            this.stateBits.set(inliningTarget, stateBits);
            IndirectCallNode genericExecuteCallNode_1 = this.genericExecuteCall.get(inliningTarget);
            return genericExecute(address, signature, args, genericExecuteCallNode_1);
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

        @SuppressWarnings("all")
        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root, Node inlinedNode) {
            // isAdoptable returns false here, so this assertion always holds.
            assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            int stateBits = this.stateBits.get(inlinedNode);
            if ((stateBits & 1) != 0 /* is-AOT-initialized */) {
                return;
            }
            VarHandle.storeStoreFence();
            this.genericExecuteCall.set(inlinedNode, inlinedNode.insert(IndirectCallNode.create()));
            this.cachedSignatureCache.set(inlinedNode, null);
            this.stateBits.set(inlinedNode, this.stateBits.get(inlinedNode) & (~(0b10)) /* remove-active-cachedSignature */);
            this.stateBits.set(inlinedNode, this.stateBits.get(inlinedNode) | (0b100) /* add-active-genericExecute */);
            stateBits = this.stateBits.get(inlinedNode);
            stateBits = stateBits | (0b1) /* add-AOT-initialized */;
            this.stateBits.set(inlinedNode, stateBits);
        }

        /**
         * Clears all state bits and the indirect call. The signature list was already cleared by
         * prepareForAOT.
         */
        private void resetAOT(Node inlinedNode) {
            int stateBits = this.stateBits.get(inlinedNode);
            if (!((stateBits & 0b1) != 0 /* is-AOT-initialized */)) {
                return;
            }
            this.stateBits.set(inlinedNode, 0);
            this.genericExecuteCall.set(inlinedNode, null);
        }

    }

    @DenyReplace
    @GeneratedBy(FunctionExecuteNode.class)
    private static final class Uncached extends FunctionExecuteNode {

        @CompilerDirectives.TruffleBoundary
        @Override
        public Object execute(Node inliningTarget, long address, LibFFISignature signature, Object[] args) throws ArityException, UnsupportedTypeException {
            return genericExecute(address, signature, args, IndirectCallNode.getUncached());
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MEGAMORPHIC;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }
    }
}
