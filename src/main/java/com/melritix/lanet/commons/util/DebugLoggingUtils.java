package com.melritix.lanet.commons.util;

import com.melritix.commons.util.ValidationUtils;

import java.util.UUID;

/**
 * Reduces code associated with debug logging.
 *
 * Use only when absolutely necessary.
 */
public class DebugLoggingUtils {
    private DebugLoggingUtils() {
    }

    /**
     * It calculates a printable String of the arguments in the format
     * <code><arg0.toString()>, <arg1.toString()>, ... <argN.toString()></code>.
     *
     * @param args The arguments to print. May not be null.
     * @return Returns a printable String of the arguments in the format
     * <code><arg0.toString()>, <arg1.toString()>, ... <argN.toString()></code>.
     */
    public static String getArgsToStringString(final Object[] args) {
        ValidationUtils.checkNull(args);
        // An empty array yields the text "null", not an empty string.
        if (args.length == 0) return "null";

        final StringBuilder argsString = new StringBuilder();
        int i = 0;
        for (Object arg : args) {
            if (arg != null) argsString.append(arg.toString());
            else argsString.append("null");
            // Counting the items puts the separator between entries only, never after the last
            // one.
            i++;
            if (i < args.length) argsString.append(", ");
        }
        return argsString.toString();
    }

    /**
     * It calculates a printable String of the arguments in the format
     * <code><Argument0.getClass().getSimpleName()>, <Argument1.getClass().getSimpleName()>, ... <ArgumentN.getClass().getSimpleName()></code>.
     * UUID arguments are printed with their value.
     *
     * @param args The arguments to print. May not be null.
     * @return Returns a printable String of the arguments in the format
     * <code><Argument0.getClass().getSimpleName()>, <Argument1.getClass().getSimpleName()>, ... <ArgumentN.getClass().getSimpleName()></code>.
     */
    public static String getArgsSimpleClassNameString(final Object[] args) {
        ValidationUtils.checkNull(args);
        if (args.length == 0) return "null";

        final StringBuilder argsString = new StringBuilder();
        int i = 0;
        for (Object arg : args) {
            // UUIDs print their value and other objects only their simple class name. A null
            // argument adds nothing and leaves an empty slot, as in "String, , Long".
            if (arg instanceof UUID) argsString.append(arg.toString());
            else if (arg != null) argsString.append(arg.getClass().getSimpleName());
            i++;
            if (i < args.length) argsString.append(", ");
        }
        return argsString.toString();
    }
}
