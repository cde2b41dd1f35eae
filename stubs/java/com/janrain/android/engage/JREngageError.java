/* Stand-in for the Janrain Engage SDK (not served here): an error it reports. */
package com.janrain.android.engage;

public class JREngageError {
}
