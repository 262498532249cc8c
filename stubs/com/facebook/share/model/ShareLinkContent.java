/* Stand-in for the Facebook share SDK: a link to share with some text; keeps both. */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri contentUrl;
    private final String text;

    private ShareLinkContent(Uri contentUrl, String text) {
        this.contentUrl = contentUrl;
        this.text = text;
    }

    /** Read by the share-dialog stand-in. */
    public Uri getContentUrl() {
        return contentUrl;
    }

    /** Read by the share-dialog stand-in. */
    public String getText() {
        return text;
    }

    public static final class b_2 {
        private Uri contentUrl;
        private String text;

        /** Sets the link. */
        public b_2 h(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        /** Sets the text. */
        public b_2 s(String text) {
            this.text = text;
            return this;
        }

        /** Builds the content. */
        public ShareLinkContent r() {
            return new ShareLinkContent(contentUrl, text);
        }
    }
}
