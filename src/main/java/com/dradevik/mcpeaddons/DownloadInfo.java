package com.dradevik.mcpeaddons;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The addon's download entries, made by Gson from the addon's JSON.
 */
public class DownloadInfo {

    private String id;
    /** Transient, so Gson leaves it empty and only addDownload fills it. */
    private transient List<Map> downloads = new ArrayList<>();

    public void addDownload(Map download) {
        if (!downloads.contains(download)) {
            downloads.add(download);
        }
    }

    public List<Map> getDownloads() {
        return downloads;
    }

    /**
     * Records the addon in the download history.
     */
    public void onDownloadStarted(Context context) {
        McpeUtils.addToPreferenceSet(context, "DOWNLOAD_HISTORY", id);
    }
}
