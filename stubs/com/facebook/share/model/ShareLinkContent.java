/* Stand-in for the Facebook share SDK: a link to share with some text; keeps both. */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri contentUrl;
    private final String quote;

    private ShareLinkContent(Uri contentUrl, String quote) {
        this.contentUrl = contentUrl;
        this.quote = quote;
    }

    /** Read by the share-dialog stand-in. */
    public Uri getContentUrl() {
        return contentUrl;
    }

    /** Read by the share-dialog stand-in. */
    public String getQuote() {
        return quote;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String quote;

        /** Sets the link. */
        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        /** Sets the text. */
        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        /** Builds the content. */
        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl, quote);
        }
    }
}
