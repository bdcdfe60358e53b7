// Stand-in for Yoga (YogaJustify): only what this mod calls.
package org.appliedenergistics.yoga;

public enum YogaJustify {
    FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN
}
