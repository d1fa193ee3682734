/*
 * Screen orientation choices whose toString() gives a lower-case string, with a reverse lookup
 * from that string.
 */
package com.solvefen.lib.fuelsdk;

public enum fuelorientationtype
{
    landscape("landscape"),
    portrait("portrait"),
    auto("auto");

    private final String text;

    private fuelorientationtype(final String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Linear scan over the three constants with a case-sensitive match, so "Landscape" or null
     * returns null.
     */
    public static fuelorientationtype findByValue(String value)
    {
        fuelorientationtype[] types = values();
        for (fuelorientationtype output: types)
        {
            if (output.toString().equals(value))
            {
                return output;
            }
        }
        return null;
    }

}
