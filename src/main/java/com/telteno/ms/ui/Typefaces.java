/*
 * Holds a synchronized, app-wide map of named Typefaces that clearCache empties.
 */
package com.telteno.ms.ui;

import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces
{
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	
	public static void clearCache()
	{
		cache.clear();
	}
}
