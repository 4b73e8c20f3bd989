package com.mivorio.dev230101.app214421;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    static boolean equal(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }
}
