// Stand-in for the Facebook SDK's link share content, which cannot be had here: a plain value
// with a builder.
package com.facebook.share.model;

import android.net.Uri;

/**
 * The Facebook SDK's class extends ShareContent and is Parcelable; this stub is a plain value with
 * neither.
 */
public final class ShareLinkContent {
    private final String contentTitle;
    private final String contentDescription;
    private final Uri contentUrl;

    private ShareLinkContent(Builder b) {
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
        contentUrl = b.contentUrl;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    @Override
    public String toString() {
        return "ShareLinkContent{title=" + contentTitle + ", description=" + contentDescription
                + ", url=" + contentUrl + "}";
    }

    public static final class Builder {
        private String contentTitle;
        private String contentDescription;
        private Uri contentUrl;

        public Builder setContentTitle(String title) {
            contentTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            contentDescription = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            contentUrl = url;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
