/* Stand-in for the Facebook share SDK: content made of a photo; keeps the photo it was built with. */
package com.facebook.share.model;

public final class SharePhotoContent {
    private final SharePhoto photo;

    private SharePhotoContent(SharePhoto photo) {
        this.photo = photo;
    }

    /** Read by the share-dialog stand-in. */
    public SharePhoto getPhoto() {
        return photo;
    }

    public static final class Builder {
        private SharePhoto photo;

        /** Adds the photo. */
        public Builder addPhoto(SharePhoto photo) {
            // Replaces any earlier photo; the SDK's builder adds each photo to a list.
            this.photo = photo;
            return this;
        }

        /** Builds the content. */
        public SharePhotoContent build() {
            return new SharePhotoContent(photo);
        }
    }
}
