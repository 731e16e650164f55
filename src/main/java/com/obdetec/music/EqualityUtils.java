package com.obdetec.music;

/**
 * Null-safe equality for the field by field playlist comparison.
 */
final class EqualityUtils
{
    private EqualityUtils()
    {
    }

    static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
