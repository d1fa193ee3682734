/*
 * Maps notification settings to integer codes, with a SparseArray built at class load for the
 * reverse lookup by code.
 */
package com.solvefen.lib.fuelsdk;

import android.util.SparseArray;

public enum fuelnotificationtype
{
    /**
     * The code of all is 3, which equals push (1) | local (2).
     */
    none(0),
    all(3),
    push(1),
    local(2);

    private static SparseArray<fuelnotificationtype> mValueEnumMap = new SparseArray<fuelnotificationtype>();

    private int mValue;

    static
    {
        fuelnotificationtype[] types = values();
        for (fuelnotificationtype value: types)
        {
            mValueEnumMap.put(value.value(), value);
        }
    }

    private fuelnotificationtype(int value)
    {
        mValue = value;
    }

    public int value()
    {
        return mValue;
    }

    /**
     * Returns null for an unmapped code, for example 4.
     */
    public static fuelnotificationtype findByValue(int value)
    {
        return mValueEnumMap.get(value);
    }
}
