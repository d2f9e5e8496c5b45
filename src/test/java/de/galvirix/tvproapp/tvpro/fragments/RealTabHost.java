package de.galvirix.tvproapp.tvpro.fragments;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code in a test that names it and its Spec in @Config(shadows):
 * Robolectric's ShadowTabHost keeps the tabs in a list of its own, so a FragmentTabHost (the
 * search results) would never show its tabs or their fragments.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
