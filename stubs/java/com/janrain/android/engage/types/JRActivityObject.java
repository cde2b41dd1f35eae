/* Stand-in for the Janrain Engage SDK (not served here): an activity to publish (never produced). */
package com.janrain.android.engage.types;

public class JRActivityObject {
}
