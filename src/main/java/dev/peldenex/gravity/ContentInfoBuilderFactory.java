/*
 * Exposes the ContentInfo.Builder constructor as a static method, passing the clip and source
 * through unchanged.
 */
package dev.peldenex.gravity;

import android.content.ClipData;
import android.view.ContentInfo;

public final class ContentInfoBuilderFactory {

  public static ContentInfo.Builder newBuilder(ClipData clip, int source) {
    return new ContentInfo.Builder(clip, source);
  }
}
