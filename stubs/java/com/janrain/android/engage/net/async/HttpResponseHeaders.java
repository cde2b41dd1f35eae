/* Stand-in for the Janrain Engage SDK (not served here): headers of a token URL answer (never produced). */
package com.janrain.android.engage.net.async;

public class HttpResponseHeaders {
}
