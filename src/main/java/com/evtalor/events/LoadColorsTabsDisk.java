package com.evtalor.events;

/**
 * Posted on the bus once the tab colors are read; the repository's getters then return them.
 */
public class LoadColorsTabsDisk {
}
