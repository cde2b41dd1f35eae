/* Stand-in for the Gigya sign-in SDK (not served here): the answer a failed login reports. */
package com.gigya.socialize;

public class GSResponse {
}
