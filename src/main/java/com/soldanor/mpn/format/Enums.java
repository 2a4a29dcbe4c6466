package com.soldanor.mpn.format;

/**
 * Reads enum constants from request text.
 */
public class Enums {

    /** The constant of the given name; IllegalArgumentException if there is none. */
    public static <E extends Enum<E>> E parse(Class<E> type, String name) {
        if (name == null) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " given");
        }
        return Enum.valueOf(type, name);
    }
}
