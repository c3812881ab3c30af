package me.welretor;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (TextSwitcher, ViewFlipper) run its own code. Robolectric's ShadowViewAnimator keeps the shown child
 * in a field of its own and never moves ViewAnimator.mWhichChild, so TextSwitcher.setText always writes the same child
 * while showNext alternates the one shown: the text was seen only after an odd number of setText calls.
 * Registered for every test in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
