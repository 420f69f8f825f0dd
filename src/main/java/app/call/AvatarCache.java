package app.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Disk cache of avatar images, keyed by the SHA-1 of their URL. */
public final class AvatarCache {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * File containing the cached avatar bytes, downloading on first use; null on failure.
     * Call this off the main thread – it performs blocking network reads.
     */
    public static File getCachedAvatar(Context context, String url) {
        File file = avatarFile(context, url);
        // A zero-length file counts as a miss and is downloaded again.
        if (file != null && file.exists() && file.length() > 0) return file;
        if (file != null && downloadAvatar(url, file)) return file;
        return null;
    }

    /** Cache file for a URL; null if the cache directory can't be created. */
    private static File avatarFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), "avatars");
        if (!dir.exists() && !dir.mkdirs()) return null;
        String name;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(url.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
            name = hex.toString();
        } catch (Exception e) {
            // If SHA-1 or UTF-8 is unavailable, the name falls back to the hex of String.hashCode,
            // which different URLs can share.
            name = Integer.toHexString(url.hashCode());
        }
        return new File(dir, name);
    }

    private static boolean downloadAvatar(String url, File destination) {
        // Bytes go to a ".part" sibling and are renamed only after the whole body is read. The
        // cache name therefore never holds an incomplete download.
        File partial = new File(destination.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read give up after 3 s. The resulting exception is reported as
            // false.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Any status other than 200 fails without writing a file.
            if (connection.getResponseCode() != 200) return false;
            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    total += read;
                    // Downloads over 8 MiB are abandoned.
                    if (total > 8L * 1024 * 1024) return false;
                    output.write(buffer, 0, read);
                }
            }
            return partial.renameTo(destination);
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (connection != null) connection.disconnect();
        }
    }

}
