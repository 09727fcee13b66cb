package com.google.android.flexbox;

/** Stand-in for the flexbox library (served only for AndroidX): the main-axis directions. */
public class FlexDirection {
    public static final int ROW = 0;
    public static final int COLUMN = 2;
}
