package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

/**
 * Stand-in for the PLM server's string resources, not the server's own code: reads the key from
 * the resource bundle of that name on the class path.
 */
public class EnoviaResourceBundle
{
	public static String getProperty(Context context, String sBundle, Locale locale, String sKey)
	{
		return ResourceBundle.getBundle(sBundle, locale).getString(sKey);
	}
}
