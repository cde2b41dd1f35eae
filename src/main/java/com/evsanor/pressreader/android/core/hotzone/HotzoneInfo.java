/*
 * Holds the sponsorship number and logo text parsed by getHotZoneInfo.
 */
package com.evsanor.pressreader.android.core.hotzone;

public class HotzoneInfo {
	public int shonsopShip;
	public String logo;
}
