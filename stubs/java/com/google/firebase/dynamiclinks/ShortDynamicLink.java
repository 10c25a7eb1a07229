/*
 * Stand-in for Firebase's ShortDynamicLink (a Google service that can't be had here): the short
 * link is the long link it was made from.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Has no preview link or warnings, unlike Firebase's ShortDynamicLink.
 */
public class ShortDynamicLink {
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
