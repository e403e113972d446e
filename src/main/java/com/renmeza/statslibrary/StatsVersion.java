/*
 * Holds two compile-time constants, which callers inline, so changing either requires recompiling
 * them.
 */
package com.renmeza.statslibrary;

public final class StatsVersion {
    public static final String AUTHORITY = "com.example.stats";
    public static final boolean free = true;
}
