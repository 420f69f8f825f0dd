/*
 * Manages native video tiles placed around a WebView, each one a TileSlot stored under a string
 * key in the tiles map. A slot holds a render view, the FrameCropper sink that feeds it and the
 * TrackInfo it is bound to. Tiles sit in one of two full-size FrameLayouts inside the WebView's
 * parent: a "behind" layer inserted first, so it draws beneath the page, and an overlay layer
 * appended on top. ensureLayer creates these layers on demand and removeEmptyLayers drops them
 * once no tile names them. Frames go from a VideoTrack into the slot's FrameCropper, which crops
 * for zoom and pan and forwards to the render view. logBind reports binding changes per key
 * through diagSink, keeping rate-limit state in stats, which removeTile clears.
 */
package app.call;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public final class TileManager implements TileHost {
    public final Activity activity;
    public final WebView webView;
    public final EglBase.Context eglContext;
    public FrameLayout behindLayer;
    public FrameLayout overlayLayer;
    /**
     * Maps a tile key (String) to its TileSlot; removeTile is the path here that takes an entry
     * out and also releases its sink, renderer and views.
     */
    public final HashMap tiles = new HashMap();
    public boolean webTransparent = false;
    // per-key bookkeeping for the tile_bind diagnostics
    public final TileBindStats stats = new TileBindStats();
    /**
     * Starts false, so an updateBackground call while nothing is transparent and no behind layer
     * exists never touches the WebView's background.
     */
    public boolean darkBackground = false;

    public TileManager(Activity activity, WebView webView, EglBase.Context eglContext) {
        this.activity = activity;
        this.webView = webView;
        this.eglContext = eglContext;
    }

    /**
     * Moves slot.sink from oldTrack to newTrack, with removal before addition, so passing the same
     * track twice re-adds the sink. Removal errors are ignored, but an addSink failure is logged
     * and unbinds the slot.
     */
    public static void swapSink(TileSlot slot, VideoTrack oldTrack, VideoTrack newTrack) {
        if (oldTrack != null) {
            try {
                oldTrack.removeSink(slot.sink);
            } catch (Exception ignored) {}
        }
        if (newTrack != null) {
            try {
                newTrack.addSink(slot.sink);
            } catch (Exception e) {
                cn.jpush.android.ab.g.c("addSink: ", "VideoTiles", e);
                // With the binding cleared, logBind leaves this slot out of its "have" list and
                // detachTrack no longer matches it.
                slot.binding.track = null;
            }
        }
    }

    /**
     * darkBackground caches the last computed state, so setBackgroundColor runs only when
     * webTransparent or the behind layer's existence changes.
     */
    public final void updateBackground() {
        // For example, with webTransparent false but a behind layer present, any is true and the
        // page is made see-through so tiles in that layer show.
        boolean any = webTransparent || behindLayer != null;
        if (any == darkBackground) return;
        darkBackground = any;
        // transparent while tiles may be drawn behind the page
        webView.setBackgroundColor(any ? 0x00000000 : 0xFF0B0F19);
    }

    public final void removeAllTiles() {
        // Iterates a copy because removeTile removes from tiles, and removing while iterating
        // keySet directly would throw ConcurrentModificationException.
        for (String key : new HashSet<String>(tiles.keySet())) {
            removeTile(key);
        }
        webTransparent = false;
        // Must run before updateBackground: with tiles now empty both layers are dropped and
        // behindLayer becomes null, so the background is restored to the opaque color.
        removeEmptyLayers();
        updateBackground();
    }

    /**
     * Unbinds every slot showing this exact track (compared by reference) but leaves its views in
     * place; with a null argument only already-unbound slots match, and the inner check skips
     * removeSink for them.
     */
    public final void detachTrack(VideoTrack track) {
        for (TileSlot slot : (Collection<TileSlot>) tiles.values()) {
            if (slot.binding.track == track) {
                if (slot.binding.track != null) {
                    try {
                        slot.binding.track.removeSink(slot.sink);
                    } catch (Exception ignored) {}
                }
                slot.binding.track = null;
            }
        }
    }

    /**
     * Returns null when the WebView has no ViewGroup parent, so callers must handle that before
     * adding tile views.
     */
    public final FrameLayout ensureLayer(String name) {
        ViewGroup parent = webView.getParent() instanceof ViewGroup ? (ViewGroup) webView.getParent() : null;
        if (parent == null) return null;
        // Any other name, including null, selects the overlay layer.
        boolean behind = "behind".equals(name);
        if (behind) {
            if (behindLayer == null) {
                behindLayer = new FrameLayout(activity);
                behindLayer.setBackgroundColor(0xFF000000);
                behindLayer.setClickable(false);
                behindLayer.setFocusable(false);
                // Index 0 places the opaque black layer before the WebView among its siblings, so
                // it is drawn underneath the page.
                parent.addView(behindLayer, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return behindLayer;
        }
        if (overlayLayer == null) {
            overlayLayer = new FrameLayout(activity);
            overlayLayer.setBackgroundColor(0x00000000);
            overlayLayer.setClickable(false);
            overlayLayer.setFocusable(false);
            overlayLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Appended after the existing children so it draws above the WebView; it is kept out
            // of the accessibility tree.
            parent.addView(overlayLayer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return overlayLayer;
    }

    /**
     * logBind copies this into a local once, so a concurrent change to null cannot lead to a call
     * on null partway through.
     */
    public volatile CallLogConsumer diagSink;      // receives tile_bind diagnostic lines

    public final void logBind(String key, TrackInfo info) {
        CallLogConsumer sink = diagSink;
        if (sink == null) return;
        // a missing track is reported at most once per 5 s per key; a recovered one reports how long it was missing
        String want = (info.peerId == null ? "-" : info.peerId) + "/" + (info.trackId == null ? "-" : info.trackId);
        // Collects every tile currently holding a track, which includes this key's own slot if it
        // is in tiles.
        ArrayList have = new ArrayList();
        for (Map.Entry e : (Set<Map.Entry>) tiles.entrySet()) {
            TrackInfo other = ((TileSlot) e.getValue()).binding;
            if (other.track != null) have.add((other.peerId == null ? "-" : other.peerId) + "/" + other.trackId);
        }
        boolean hasTrack = info.track != null;
        long now = System.currentTimeMillis();
        String statKey = cn.jpush.android.ab.g.a(key, "|", want);
        String diag = null;
        if (!hasTrack) {
            // Dropping the bound entry means a later bind for this key logs a track=1 line even if
            // the wanted peer/track is unchanged.
            stats.bound.remove(key);
            // Only the first missing time is kept, so the later track=1 line reports the full gap.
            if (!stats.missingSince.containsKey(statKey)) stats.missingSince.put(statKey, now);
            Long last = (Long) stats.lastLogged.get(statKey);
            // For example, missing first seen at 1000 ms logs then; a call at 3000 is silent (2000
            // < 5000) and one at 6000 logs again.
            if (last == null || now - last >= 5000L) {
                stats.lastLogged.put(statKey, now);
                StringBuilder line = new StringBuilder("tile_bind key=");
                cn.jiguang.ab.t_2.b(line, key, " track=0 want=", want, " have=");
                String haveText = "-";
                if (!have.isEmpty()) {
                    // list at most six bound tiles
                    StringBuilder list = new StringBuilder();
                    int shown = 0;
                    for (Object item : have) {
                        // On reaching a seventh entry ",…" is appended and the loop stops, so
                        // eight bound tiles show six; the order follows HashMap iteration.
                        if (shown == 6) {
                            list.append(",\u2026");
                            break;
                        }
                        if (shown > 0) list.append(',');
                        list.append((String) item);
                        shown++;
                    }
                    haveText = list.toString();
                }
                diag = line.append(haveText).toString();
            }
        } else if (!want.equals(stats.bound.get(key))) {
            stats.bound.put(key, want);
            Long since = (Long) stats.missingSince.remove(statKey);
            stats.lastLogged.remove(statKey);
            // If the track was never reported missing, since is null and t=0; Math.max keeps t at
            // zero if the wall clock moved backwards.
            diag = "tile_bind key=" + key + " track=1 t=" + (since != null ? Math.max(0L, now - since) : 0L);
        }
        if (diag != null) {
            try {
                sink.accept(diag);
            } catch (Throwable t) {
                Log.w("VideoTiles", "diag: " + t);    // diagnostics never propagate to callers
            }
        }
    }

    /**
     * A slot whose layerName is anything but "behind", null included, keeps the overlay layer
     * alive; a layer field is cleared even when the WebView has lost its parent.
     */
    public final void removeEmptyLayers() {
        boolean hasBehind = false, hasOverlay = false;
        for (TileSlot s : (Collection<TileSlot>) tiles.values()) {
            if ("behind".equals(s.layerName)) hasBehind = true;
            else hasOverlay = true;
        }
        ViewGroup parent = webView.getParent() instanceof ViewGroup ? (ViewGroup) webView.getParent() : null;
        if (!hasBehind && behindLayer != null) {
            if (parent != null) parent.removeView(behindLayer);
            behindLayer = null;
        }
        if (!hasOverlay && overlayLayer != null) {
            if (parent != null) parent.removeView(overlayLayer);
            overlayLayer = null;
        }
    }

    /**
     * Clears this key's diagnostic state first, even when no slot exists for the key, then unbinds
     * and releases the slot's resources.
     */
    public final void removeTile(String key) {
        TileSlot slot = (TileSlot) tiles.remove(key);
        // drop this key's bind-diagnostic state
        stats.bound.remove(key);
        String prefix = key + "|";
        // The "|" ends the prefix so that, for example, key "a" does not also clear entries
        // belonging to key "ab".
        stats.missingSince.keySet().removeIf(new PrefixPredicate(prefix));
        stats.lastLogged.keySet().removeIf(new PrefixPredicate(prefix));
        if (slot != null) {
            if (slot.binding.track != null) {
                try {
                    slot.binding.track.removeSink(slot.sink);
                } catch (Exception ignored) {}
            }
            slot.binding.track = null;
            if (slot.pendingCropper != null) {
                // Locks the same object that FrameCropper.onFrame locks when swapping
                // pendingFrame, so the held frame cannot be replaced mid-release.
                synchronized (slot.pendingCropper) {
                    if (slot.pendingCropper.pendingFrame != null) slot.pendingCropper.pendingFrame.release();
                    slot.pendingCropper.pendingFrame = null;
                }
            }
            try {
                // removeTile expects renderView to be a SurfaceViewRenderer or a TileView; release
                // errors, including a failed cast, are swallowed so removal still finishes.
                if (slot.renderView instanceof SurfaceViewRenderer) {
                    ((SurfaceViewRenderer) slot.renderView).release();
                } else {
                    ((TileView) slot.renderView).renderer.release();
                }
            } catch (Exception ignored) {}
            // Removes the container from whatever parent it currently has, which need not be one
            // of the two layers.
            ViewGroup parent = (ViewGroup) slot.container.getParent();
            if (parent != null) parent.removeView(slot.container);
        }
    }

    /**
     * Zoom, fill, view size and pan are volatile and are read once per frame into locals in
     * computeCrop, so each frame uses one value per field.
     */
    public static final class FrameCropper implements VideoSink {
        public final View view;
        public volatile float zoom = 1f;
        public volatile boolean fill = true;
        public volatile float viewWidth;
        public volatile float viewHeight;
        public volatile float panX;
        public volatile float panY;
        public VideoFrame pendingFrame;     // newest sampled frame only
        public boolean mirrored;
        public long lastSent;

        /**
         * The argument must also be a View, otherwise the cast throws ClassCastException.
         */
        public FrameCropper(VideoSink view) { this.view = (View) view; }

        /**
         * Returns {x, y, width, height} in buffer pixels, or null for no crop: zoom at most 1.001,
         * a buffer under 2px, an unknown view size, or a visible area that misses the frame.
         * Example: 640x480 at rotation 0, view 320x240, fill, zoom 2, no pan gives scale 0.5,
         * visible window 0..160 by 0..120, and result {0, 0, 320, 240}, the top-left quarter.
         */
        private int[] computeCrop(VideoFrame frame) {
            int bufW = frame.getBuffer().getWidth(), bufH = frame.getBuffer().getHeight();
            int r = frame.getRotation();
            float vw = viewWidth, vh = viewHeight;
            boolean fillMode = fill;
            float zm = zoom, npx = panX, npy = panY;
            boolean mir = mirrored;
            if (zm > 1.001f && bufW >= 2 && bufH >= 2 && vw > 0 && vh > 0) {
                // Normalises negative or large rotations, e.g. -90 becomes 270.
                int rot = ((r % 360) + 360) % 360;
                boolean swap = rot == 90 || rot == 270;
                float rotW = swap ? bufH : bufW, rotH = swap ? bufW : bufH;
                // Fill uses the larger ratio so the frame covers the view and overflows it; fit
                // uses the smaller ratio and letterboxes.
                float scale = fillMode ? Math.max(vw / rotW, vh / rotH) : Math.min(vw / rotW, vh / rotH);
                float destW = rotW * scale, destH = rotH * scale;
                float offX = (vw - destW) / 2f, offY = (vh - destH) / 2f;
                // visible part of the zoomed, panned view
                float tvX = -npx / zm, tvY = -npy / zm;
                float tvW = vw / zm, tvH = vh / zm;
                float ix0 = Math.max(tvX, offX), iy0 = Math.max(tvY, offY);
                float ix1 = Math.min(tvX + tvW, offX + destW), iy1 = Math.min(tvY + tvH, offY + destH);
                if (ix1 > ix0 && iy1 > iy0) {
                    float dx0 = ix0, dx1 = ix1;
                    if (mir) {
                        // mirror the visible span about the centre of the drawn frame
                        float fx0 = (2f * offX + destW) - ix1, fx1 = (2f * offX + destW) - ix0;
                        dx0 = fx0;
                        dx1 = fx1;
                    }
                    // crop in rotated-frame pixels, snapped to a 2px grid
                    int bw = (int) rotW, bh = (int) rotH;
                    // Masking with ~1 clears the low bit, so crop origins are even and clamped to
                    // leave at least 2 pixels.
                    int x0 = ((int) Math.floor((dx0 - offX) / scale)) & ~1;
                    int y0 = ((int) Math.floor((iy0 - offY) / scale)) & ~1;
                    x0 = Math.max(0, Math.min(x0, bw - 2));
                    y0 = Math.max(0, Math.min(y0, bh - 2));
                    // Adding 1 before masking rounds odd sizes up and leaves even ones: 320 stays
                    // 320, 321 becomes 322.
                    int cw = ((int) Math.ceil((dx1 - dx0) / scale) + 1) & ~1;
                    int ch = ((int) Math.ceil((iy1 - iy0) / scale) + 1) & ~1;
                    cw = Math.max(2, Math.min(cw, bw - x0));
                    ch = Math.max(2, Math.min(ch, bh - y0));
                    // map rotated-frame coords back to buffer coords
                    switch (rot) {
                        // For 90° the rotated x axis runs along buffer y and the rotated y axis
                        // runs backwards along buffer x, so width and height swap.
                        case 90: return new int[]{y0, bufH - x0 - cw, ch, cw};
                        case 180: return new int[]{bufW - x0 - cw, bufH - y0 - ch, cw, ch};
                        case 270: return new int[]{bufW - y0 - ch, x0, ch, cw};
                        default: return new int[]{x0, y0, cw, ch};
                    }
                }
            }
            return null;
        }

        /**
         * A null crop or a failed cropAndScale passes the original frame through; the same width
         * and height in and out means a crop without scaling.
         */
        public final void cropFrame(VideoFrame frame) {
            int[] c = computeCrop(frame);
            if (c == null) { ((VideoSink) view).onFrame(frame); return; }
            VideoFrame.Buffer cropped;
            try {
                cropped = frame.getBuffer().cropAndScale(c[0], c[1], c[2], c[3], c[2], c[3]);
            } catch (Exception e) { ((VideoSink) view).onFrame(frame); return; }    // any buffer edge case → uncropped
            // Keeps the original rotation and timestamp so the renderer still rotates the cropped
            // buffer; this wrapper is released once the view's onFrame returns.
            VideoFrame out = new VideoFrame(cropped, frame.getRotation(), frame.getTimestampNs());
            try { ((VideoSink) view).onFrame(out); } finally { out.release(); }
        }

        @Override public final void onFrame(VideoFrame frame) {
            cropFrame(frame);
            // keep an I420 copy of the newest frame, at most every 500 ms
            long now = SystemClock.uptimeMillis();
            if (now - lastSent < 500) return;
            lastSent = now;
            VideoFrame detached;
            try {
                // Conversion failures or a null result simply skip this snapshot; the frame was
                // already rendered above.
                VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
                if (i420 == null) return;
                detached = new VideoFrame(i420, frame.getRotation(), frame.getTimestampNs());
            } catch (Exception e) { return; }
            VideoFrame old;
            // The swap happens under the lock but the old frame is released after it, keeping the
            // locked section short.
            synchronized (this) {
                old = pendingFrame;
                pendingFrame = detached;
            }
            if (old != null) old.release();
        }
    }

    /**
     * Renders frames through an EglRenderer onto this TextureView, measuring itself from the
     * rotated frame size and creating or releasing the EGL surface as its SurfaceTexture comes and
     * goes.
     */
    public static final class TileView extends TextureView
            implements VideoSink, TextureView.SurfaceTextureListener {
        public final EglRenderer renderer = new EglRenderer("gv-tile");
        public int frameWidth = 0;
        public int frameHeight = 0;
        public final RendererCommon.VideoLayoutMeasure layout = new RendererCommon.VideoLayoutMeasure();

        public TileView(Activity activity) {
            super(activity);
            setOpaque(true);
            setClickable(false);
            setFocusable(false);
        }

        @Override public final void onFrame(VideoFrame frame) {
            int w = frame.getRotatedWidth(), h = frame.getRotatedHeight();
            if (w != frameWidth || h != frameHeight) {
                frameWidth = w;
                frameHeight = h;
                // onFrame may run off the UI thread, so post moves requestLayout onto the view's
                // thread; it runs only when the rotated size changes.
                post(new Runnable() { @Override public void run() { requestLayout(); } });
            }
            renderer.onFrame(frame);
        }

        @Override public final void onMeasure(int widthSpec, int heightSpec) {
            Point size = layout.measure(widthSpec, heightSpec, frameWidth, frameHeight);
            setMeasuredDimension(size.x, size.y);
        }

        @Override public final void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            int w = r - l, h = b - t;
            // Keeps the renderer's aspect ratio equal to the laid-out size, e.g. 1280x720 gives
            // about 1.78.
            if (w > 0 && h > 0) renderer.setLayoutAspectRatio((float) w / h);
        }

        @Override public final void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
            renderer.createEglSurface(st);
        }

        @Override public final void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}

        @Override public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            // Wait at most 500 ms for the renderer to release the surface. On timeout false is
            // returned, so the view keeps the texture and the late callback releases it.
            final CountDownLatch releasedLatch = new CountDownLatch(1);
            final SurfaceTexture dead = st;
            renderer.releaseEglSurface(new Runnable() {
                @Override
                public void run() {
                    try {
                        dead.release();
                    } finally {
                        releasedLatch.countDown();
                    }
                }
            });
            boolean completed = false;
            try {
                completed = releasedLatch.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag; completed stays false, so the view keeps the
                // texture.
                Thread.currentThread().interrupt();
            }
            return completed;
        }

        @Override public final void onSurfaceTextureUpdated(SurfaceTexture st) {}
    }

    /**
     * Holds one tile's views and binding: container is the view placed in a layer, sink is the
     * FrameCropper attached to the bound track, and binding is mutated in place rather than
     * replaced.
     */
    public static final class TileSlot {
        public String fit;
        public boolean mirror;
        public String layerName;
        public View renderView;
        public FrameCropper sink;
        public FrameLayout container;
        public float radius;
        public FrameCropper pendingCropper;
        public final TrackInfo binding = new TrackInfo();
    }
}
