// Stand-in for Google Analytics v4's HitBuilders (see GoogleAnalytics): each builder collects
// the hit's fields into the map that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        protected final Map<String, String> hit = new HashMap<>();

        public AppViewBuilder() {
            hit.put("type", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder extends AppViewBuilder {
        public EventBuilder() {
            hit.put("type", "event");
        }

        /**
         * Stored under the plain key category. Google Analytics v4 uses the Measurement Protocol
         * key &ec instead.
         */
        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }
    }
}
