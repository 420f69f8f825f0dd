// Stand-in for androidx.webkit's WebViewFeatureInternal under the name app.gravity.GravityUtils
// uses: loading it registers every WebView feature; it hands on to the real one.
package webfeature;

import androidx.webkit.internal.WebViewFeatureInternal;

public final class FeatureCatalog {
    public static final Object firstFeature = WebViewFeatureInternal.VISUAL_STATE_CALLBACK;
}
