package com.oracle.truffle.nfi.backend.libffi.test;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.source.Source;

/**
 * The guest language of the tests and the example: its source is NFI source, which it hands to
 * NFI (an internal language, that a polyglot Context can't evaluate directly).
 */
@TruffleLanguage.Registration(id = NFITestLanguage.ID, name = "NFI test", dependentLanguages = "nfi", characterMimeTypes = "application/x-nfi-test")
public final class NFITestLanguage extends TruffleLanguage<TruffleLanguage.Env> {

    public static final String ID = "nfitest";

    /**
     * createContext returns the Env itself, so this reference yields the Env that parseInternal
     * needs.
     */
    private static final ContextReference<Env> REFERENCE = ContextReference.create(NFITestLanguage.class);

    @Override
    protected Env createContext(Env env) {
        return env;
    }

    @Override
    protected CallTarget parse(ParsingRequest request) {
        // This copies the text and name into a source of the internal nfi language.
        Source source = Source.newBuilder("nfi", request.getSource().getCharacters(), request.getSource().getName()).build();
        // A null node looks up the current context, which is valid here because parsing runs
        // inside a context.
        CallTarget nfi = REFERENCE.get(null).parseInternal(source);
        return new RootNode(this) {

            // As a child node, the call target of the NFI source is adopted by this root and
            // called directly.
            @Child private DirectCallNode call = DirectCallNode.create(nfi);

            @Override
            public Object execute(VirtualFrame frame) {
                // The NFI result, such as a library or a signature, is returned unchanged.
                return call.call();
            }
        }.getCallTarget();
    }
}
