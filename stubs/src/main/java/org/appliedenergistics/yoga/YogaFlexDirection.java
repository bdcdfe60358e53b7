// Stand-in for Yoga (YogaFlexDirection): only what this mod calls.
package org.appliedenergistics.yoga;

public enum YogaFlexDirection {
    COLUMN, COLUMN_REVERSE, ROW, ROW_REVERSE
}
