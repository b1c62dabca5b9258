package com.dorritor.health.utils;

import java.util.UUID;

/**
 * A new random GUID on each construction; toString gives it in the standard 8-4-4-4-12 form.
 */
public class RandomGUID {
    /**
     * Fixed at construction, so every toString call on one instance returns the same value.
     */
    private final String value = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return this.value;
    }
}
