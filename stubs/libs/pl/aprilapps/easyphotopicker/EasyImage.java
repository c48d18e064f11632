/*
 * Stand-in for the library pl.aprilapps:easyimage (EasyImage), which no registry serves. Only the
 * members this app calls: openGallery lets the user pick one image; handleActivityResult copies the
 * picked image into a file in the cache dir and hands that file to the callback.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    public enum ImageSource {
        GALLERY
    }

    private static final int REQ_PICK_PICTURE_FROM_GALLERY = 0x3a71;
    private static final String PREFERENCES = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";

    // type comes back unchanged in onImagePicked; it is kept in preferences because the app may be
    // restarted while the picker is open.
    public static void openGallery(Activity activity, int type) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_TYPE, type).apply();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
    }

    // Results of other requests and a cancelled pick are ignored.
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY) return;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        int type = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_TYPE, 0);
        File file;
        try {
            file = copyToCacheDir(activity, data.getData());
        } catch (IOException e) {
            Log.e("EasyImage", "the picked image could not be read", e);
            return;
        }
        callbacks.onImagePicked(file, ImageSource.GALLERY, type);
    }

    private static File copyToCacheDir(Context context, Uri uri) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File dir = new File(context.getCacheDir(), "EasyImage");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File file = File.createTempFile("picked", "." + (extension != null ? extension : "jpg"), dir);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        return file;
    }
}
