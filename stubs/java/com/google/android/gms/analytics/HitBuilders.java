/* Stand-in for Google Analytics (not served here): builders of hits, each a map of parameters. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Unlike the SDK's builders, this stub offers no setAll or custom-dimension setters.
     */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        protected final Map<String, String> mParams = new HashMap<String, String>();

        /**
         * This is protected in the stub, while the SDK's HitBuilder.set is public, so outside code
         * here cannot add arbitrary parameters.
         */
        @SuppressWarnings("unchecked")
        protected T set(String key, String value) {
            mParams.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            set("t", "event").set("ec", category).set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        public EventBuilder setValue(long value) {
            return set("ev", Long.toString(value));
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder(String category, String variable, long value) {
            set("t", "timing").set("utc", category).set("utv", variable).set("utt", Long.toString(value));
        }

        public TimingBuilder setLabel(String label) {
            return set("utl", label);
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            set("t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("exf", fatal ? "1" : "0");
        }
    }
}
