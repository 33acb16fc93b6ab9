// Stand-in for Firebase Dynamic Links (Google's servers can't be had here): a resolved link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    /** The deep link the dynamic link leads to. */
    public Uri getLink() {
        return link;
    }
}
