// Stand-in for Yoga (YogaAlign): only what this mod calls.
package org.appliedenergistics.yoga;

public enum YogaAlign {
    AUTO, FLEX_START, CENTER, FLEX_END, STRETCH
}
