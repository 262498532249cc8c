/* Stand-in for the Facebook share SDK: a photo to share; keeps the bitmap it was built with. */
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    private final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Read by the share-dialog stand-in. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public static final class Builder {
        private Bitmap bitmap;

        /** Sets the bitmap. */
        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** Builds the photo. */
        public SharePhoto build() {
            return new SharePhoto(bitmap);
        }
    }
}
