/*
 * Stand-in for the Facebook share SDK (its share dialog, under the name the game uses): shows
 * nothing; g(..) only logs what would be shared, with tag "ShareDialog".
 */
package com.facebook.share.b;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public final class a_2 {
    private static final String TAG = "ShareDialog";

    public a_2(Activity activity) {
    }

    /** Whether the dialog can share this kind of content: always, since it only logs. */
    public static boolean p(Class<?> contentType) {
        return true;
    }

    public void g(SharePhotoContent content) {
        SharePhoto photo = content.getPhoto();
        Bitmap bitmap = photo == null ? null : photo.getBitmap();
        if (bitmap == null) {
            Log.i(TAG, "would share: photo (no bitmap)");
        } else {
            Log.i(TAG, "would share: photo " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    public void g(ShareLinkContent content) {
        String text = content.getText() == null ? " (no text)" : " with text \"" + content.getText() + "\"";
        Log.i(TAG, "would share: link " + content.getContentUrl() + text);
    }
}
