/*
 * Holds the mod id string and one shared SLF4J logger; the class cannot be instantiated.
 */
package com.pelvara;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod id and shared logger.
 */
public final class Pelvara {

    public static final String MODID = "pelvara";
    public static final Logger LOGGER = LoggerFactory.getLogger("Pelvara");

    private Pelvara() {
    }
}
