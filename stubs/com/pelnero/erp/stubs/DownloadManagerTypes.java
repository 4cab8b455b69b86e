/*
 * Stand-in for the part of Android's download manager that Robolectric's shadow leaves out: the
 * MIME type of a finished download, read here from the request that queued it.
 */
package com.pelnero.erp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadManagerTypes extends ShadowDownloadManager {

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        CharSequence type = request == null ? null : shadowOf(request).getMimeType();
        return type == null ? null : type.toString();
    }
}
