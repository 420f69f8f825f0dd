// Stand-in for androidx.webkit's registry of features (ApiFeature.values()) under the name
// app.gravity.GravityUtils uses: the features registered when it is first read, so the catalogue
// is loaded first.
package webfeature;

import androidx.webkit.internal.ApiFeature;

import java.util.HashSet;
import java.util.Set;

public final class FeatureRegistry {
    public static final Set<WebFeature> allFeatures = new HashSet<>();

    static {
        for (ApiFeature feature : ApiFeature.values()) {
            allFeatures.add(new WebFeature(feature));
        }
    }
}
