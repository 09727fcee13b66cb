package com.google.android.flexbox;

/** Stand-in for the flexbox library (served only for AndroidX): the wrap modes. */
public class FlexWrap {
    public static final int NOWRAP = 0;
    public static final int WRAP = 1;
}
