package com.oracle.truffle.nfi.backend.libffi.test;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;

/**
 * Loads a library, binds a function to an NFI signature and calls it with the command line's
 * arguments, for example: {@code libm.so.6 cos "(double):double" 0}.
 */
public final class Example {

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: Example LIBRARY FUNCTION SIGNATURE [ARGUMENT...]");
            // Exit status 2 marks a usage error and 1 marks a failed load, bind or call, so
            // scripts can tell them apart.
            System.exit(2);
        }
        try (Context context = Context.newBuilder().allowNativeAccess(true).build()) {
            // The name is put in quotes because the argument of load is NFI source; libm.so.6
            // becomes load "libm.so.6".
            Value library = context.eval(NFITestLanguage.ID, "load \"" + args[0] + "\"");
            Value signature = context.eval(NFITestLanguage.ID, args[2]);
            Value function = signature.invokeMember("bind", library.getMember(args[1]));
            // With exactly three arguments, this array is empty and the function is called with
            // none.
            Object[] arguments = new Object[args.length - 3];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = parse(args[i + 3]);
            }
            System.out.println(function.execute(arguments));
        } catch (PolyglotException | IllegalArgumentException | UnsupportedOperationException e) {
            // NFI's errors, and the polyglot API's for a missing function or wrong arguments
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    // a number if it reads as one, else the string
    private static Object parse(String argument) {
        try {
            // Long is tried first so that 0 is passed as an integer and not as 0.0. 0.5 falls
            // through to double, and abc stays a string.
            return Long.parseLong(argument);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(argument);
            } catch (NumberFormatException e2) {
                return argument;
            }
        }
    }
}
