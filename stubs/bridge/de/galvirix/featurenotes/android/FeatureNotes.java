// TEMPORARY BUILD BRIDGE, branch sub only: stands in for the Kotlin FeatureNotes (issue 3) so that
// subscription/utils/LogUtil.java, and with it the whole subscription part, compiles before the
// Kotlin build lands. Drop this file and its <source> line in pom.xml when merging with it.
package de.galvirix.featurenotes.android;

import android.content.Context;

public class FeatureNotes {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        public void sendFeedback(Context context, String appToken, String appSecret, String title,
                String message, String submittedBy) {
            throw new UnsupportedOperationException("feature notes are not built on this branch");
        }
    }
}
