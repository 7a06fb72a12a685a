package com.elvaren.base.helper;

/**
 * Asks the VM to free memory after large bitmaps are dropped. The tree calls it under several
 * names; all run cleanUp.
 */
public class MemoryUtil {

    public static void cleanUp() {
        Runtime.getRuntime().gc();
    }

    public static void check() { cleanUp(); }
    public static void clear() { cleanUp(); }
    public static void release() { cleanUp(); }
    public static void releaseMemory() { cleanUp(); }
    public static void freeMemory() { cleanUp(); }
    public static void clearMemory() { cleanUp(); }
}
