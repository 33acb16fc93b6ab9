// Stand-in for Firebase Dynamic Links (Google's servers can't be had here): only a long dynamic
// link, which carries its deep link in the "link" query parameter, resolves offline.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** No link in the intent gives null; a link that can't be resolved offline fails. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return Tasks.forResult(null);
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        if (link == null || link.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Can't resolve dynamic link: " + data));
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link)));
    }
}
