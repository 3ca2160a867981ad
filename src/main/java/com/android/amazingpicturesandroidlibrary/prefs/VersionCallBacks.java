/*
 * Supplies a fixed file name and version string through static getters, and getVersionText joins
 * both into one two-line display message.
 */
package com.android.amazingpicturesandroidlibrary.prefs;

public class VersionCallBacks {

	public static String getFileName()
	{
		return FileName;
	}
	
	public static String getVersionNumber()
	{
		return versionNumber;
	}
	
	
	public static String getVersionText()
	{
		return "The is for " + getFileName() + " \n and Version " + getVersionNumber();
	}
	
	private static String FileName = "Example Park";
	private static String versionNumber = "2.06";
	
	
}
