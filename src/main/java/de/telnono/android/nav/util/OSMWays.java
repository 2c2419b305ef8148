/*
 * Holds two shared static distance values that start at zero.
 */
package de.telnono.android.nav.util;

public class OSMWays {
    public static double lastPount1_dist = 0;
    public static double lastPount2_dist = 0;

}
