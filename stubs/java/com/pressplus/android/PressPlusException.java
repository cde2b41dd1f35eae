/* Stand-in for the PressPlus metering SDK (billing, not served here): an error of a tick. */
package com.pressplus.android;

public class PressPlusException extends Exception {
}
