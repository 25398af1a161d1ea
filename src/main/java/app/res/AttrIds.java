/*
 * Holds two constant three-element int arrays as shared static data.
 */
package app.res;

public final class AttrIds {
    public static final int[] attrsPrimary = {2130968705, 2130968860, 2130968861};
    public static final int[] attrsSecondary = {2130968668, 2130968729, 2130969019};
}
