// Stand-in for androidx.webkit's ApiFeature under the name app.gravity.GravityUtils uses; it hands
// on to the real one.
package webfeature;

import androidx.webkit.internal.ApiFeature;

public final class WebFeature {
    public final ApiFeature feature;

    public WebFeature(ApiFeature feature) {
        this.feature = feature;
    }

    public String featureName() {
        return this.feature.getPublicFeatureName();
    }

    public boolean isSupported() {
        return this.feature.isSupported();
    }
}
