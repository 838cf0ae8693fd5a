/*
 * Static coordinates shared across the app: the marked spot and latest fix.
 */
package com.RenraTec.android.XMarksTheSpot;

public final class Globals {
	public static double X_LONG = 0; 
	public static double X_LAT = 0; 
	public static double CURRENT_LONG = 0; 
	public static double CURRENT_LAT = 0; 
}
