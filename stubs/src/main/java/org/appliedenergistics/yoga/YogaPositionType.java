// Stand-in for Yoga (YogaPositionType): only what this mod calls.
package org.appliedenergistics.yoga;

public enum YogaPositionType {
    STATIC, RELATIVE, ABSOLUTE
}
