/*
 * Keeps one shared, static list of named entries, each with an index and a distance, that callers
 * fill, sort and then read back by position. A static flag chooses the sort key: distance, or name
 * by locale collation. SortDistance and SortAlph set the flag before sorting, so a later sort
 * always follows the last choice.
 */
package de.telnono.android.nav;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class NearestList {

    private static ArrayList PointList = new ArrayList();

    public static double moveLat = 0;
    public static double moveLng = 0;
    public static double moveLat_prev = 0;
    public static double moveLng_prev = 0;

    public static int NearestDir = 0;
    // historique	
    public static double[] head_hist = {0, 0, 0, 0};
    public static float CurrentBearing = 0;

    /**
     * Read by PointLink.compareTo; it must not change while a sort is running.
     */
    private static boolean bSortByDistance = true;


    // liste entrée
    public static void AddPoint(String Name, int index, double dist) {
    	PointLink pt = new PointLink(Name, index, dist);
        PointList.add(pt);

    }

    public static int GetSize() {
        return PointList.size();
    }

    /**
     * i is a position in the sorted list; Index is the value stored with the entry.
     */
    public static int GetIndex(int i) {
        return ((PointLink) (PointList.get(i))).Index;
    }

    public static double GetDist(int i) {
        return ((PointLink) (PointList.get(i))).Dist;
    }

    public static String GetTitle(int i) {
        return ((PointLink) (PointList.get(i))).Name;
    }

    public static void SortDistance() {
        bSortByDistance = true;
        Collections.sort(PointList);
    }

    public static void SortAlph() {
        bSortByDistance = false;
        Collections.sort(PointList);
    }

    public static void Clear() {
        PointList.clear();
    }

    private static class PointLink implements Comparable {

        private int Index;
        private double Dist;
        private String Name;

        public PointLink(String Name, int index, double dist) {
            this.Index = index;
            this.Dist = dist;
            this.Name = Name;
        }


        /**
         * With distance ordering, entries at the same distance compare as 0 and Collections.sort
         * keeps their insertion order.
         */
        @Override
        public int compareTo(Object o) {
            PointLink f = (PointLink) o;
            int i = 0;
            if (bSortByDistance) {
                if (Dist > f.Dist)
                    i = 1;
                else if (Dist < f.Dist)
                    i = -1;
            } else {
                // Names are lower-cased before collation, so names that differ only in letter case
                // compare as equal.
                Collator collator = Collator.getInstance(Locale.getDefault());
                i = collator.compare(Name.toLowerCase(), f.Name.toLowerCase());
            }
            return i;

        }


    }


}
