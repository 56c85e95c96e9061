/*
 * Holds constants: a one-element int array and an int equal to zero.
 */
package pl.droidsonroids.gif;

public final class R$styleable {
    public static final int[] a = new int[]{2130969430};
    public static final int b = 0;
}
