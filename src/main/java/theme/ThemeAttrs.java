/*
 * Exposes one public static int array holding a single fixed attribute value.
 */
package theme;

public final class ThemeAttrs {

    public static final int[] attrs=new int[]{2130968791};
}
