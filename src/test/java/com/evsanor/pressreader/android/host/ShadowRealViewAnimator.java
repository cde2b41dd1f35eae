package com.evsanor.pressreader.android.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the host: Robolectric's own ViewAnimator shadow doesn't wrap the displayed child as a device
 * does (adding a first child at index 0 leaves it hidden). This empty shadow takes its place, so the
 * platform's ViewAnimator code runs as on a phone.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
