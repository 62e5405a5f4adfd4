/*
 * Turns files under cache-path roots into content URIs and opens them for reading; the other
 * provider calls do nothing.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for androidx.core's FileProvider, which the registries here don't serve: only what the
 * app and the installer call. A file under a cache-path root of the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data becomes content://authority/name/rest, and that
 * URI opens the file read-only.
 */
public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context c, String authority, File f) {
        String path = f.getAbsolutePath();
        for (Map.Entry<String, File> e : roots(c, authority).entrySet()) {
            String root = e.getValue().getAbsolutePath() + "/";
            if (path.startsWith(root)) return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath(e.getKey()).appendEncodedPath(Uri.encode(path.substring(root.length()), "/")).build();
        }
        throw new IllegalArgumentException("provider_paths 밖의 파일: " + f);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        File root = roots(getContext(), uri.getAuthority()).get(s.get(0));
        if (root == null) throw new FileNotFoundException(uri.toString());
        // Opens read-only whatever the mode, where androidx honours the mode.
        return ParcelFileDescriptor.open(new File(root, TextUtils.join("/", s.subList(1, s.size()))),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** name → folder, read from the provider's paths file. */
    private static Map<String, File> roots(Context c, String authority) {
        Map<String, File> m = new HashMap<>();
        PackageManager pm = c.getPackageManager();
        try (XmlResourceParser x = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            for (int t; (t = x.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (t != XmlPullParser.START_TAG) continue;
                // Only cache-path roots are read, while androidx also takes files-path,
                // external-path and the other root tags.
                if ("cache-path".equals(x.getName()))
                    m.put(x.getAttributeValue(null, "name"), new File(c.getCacheDir(), x.getAttributeValue(null, "path")));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("provider_paths 를 읽을 수 없습니다: " + authority, e);
        }
        return m;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
