package kd.hrmp.hbos.common.util;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Conditions given as arrays of Boolean (a null counts as false).
 */
public class BooleanUtils {

    /** Whether any condition holds. */
    public static boolean or(Boolean[] conditions) {
        // Boolean.TRUE::equals counts null as false. An empty array gives false.
        return Arrays.stream(conditions).anyMatch(Boolean.TRUE::equals);
    }

    /** Runs the action, given the conditions, when every condition holds. */
    public static void andThen(Consumer<Boolean[]> action, Boolean[] conditions) {
        // An empty array counts as all true, so the action runs.
        if (Arrays.stream(conditions).allMatch(Boolean.TRUE::equals)) {
            action.accept(conditions);
        }
    }
}
