/*
 * Stand-in for the Facebook share SDK (its share dialog): shows
 * nothing; show(..) only logs what would be shared, with tag "ShareDialog".
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public final class ShareDialog {
    private static final String TAG = "ShareDialog";

    public ShareDialog(Activity activity) {
    }

    /** Whether the dialog can share this kind of content: always, since it only logs. */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(SharePhotoContent content) {
        SharePhoto photo = content.getPhoto();
        Bitmap bitmap = photo == null ? null : photo.getBitmap();
        if (bitmap == null) {
            Log.i(TAG, "would share: photo (no bitmap)");
        } else {
            Log.i(TAG, "would share: photo " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    public void show(ShareLinkContent content) {
        String text = content.getQuote() == null ? " (no text)" : " with text \"" + content.getQuote() + "\"";
        Log.i(TAG, "would share: link " + content.getContentUrl() + text);
    }
}
