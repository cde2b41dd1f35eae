/*
 * Loads the native "encrypt" library in a static initializer, printing and swallowing any failure.
 * The empty init() exists so that calling it forces the class, and therefore the library, to load.
 * The two synchronized native methods return byte arrays.
 */
package com.evsanor.pressreader.android.core.mylibrary;

public class Encryption {

	static {
		try
		{
			System.loadLibrary("encrypt");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public static void init()
	{
	}

	public static synchronized native byte[] password(String tcv, int its, String salt, String alg, String text);
	public static synchronized native byte[] decrypt(String kdp, int its, String tcv, String alg);

}
