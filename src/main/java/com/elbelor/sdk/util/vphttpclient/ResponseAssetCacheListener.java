package com.elbelor.sdk.util.vphttpclient;

import android.content.Context;

import com.elbelor.sdk.ad.Asset;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.util.VPLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads an ad asset into its local cache file: a 2xx body is written to the file that
 * AssetHelper assigns to the asset, then onCachedDone; anything else gives onCachedFail. src is the
 * url that was fetched.
 */
public abstract class ResponseAssetCacheListener implements IResponseListener {
    private static final String TAG = "ResponseAssetCacheListener";

    private final Context context;
    private final Asset asset;

    public ResponseAssetCacheListener(Context context, Asset asset) {
        this.context = context;
        this.asset = asset;
    }

    public abstract void onCachedDone(Asset asset, String src);

    public abstract void onCachedFail(Asset asset, String src);

    @Override
    public void onComplete(IVPHttpClient client, Response response) {
        String src = client.getRequest().url;
        if (response.code < 200 || response.code >= 300 || response.body == null) {
            onCachedFail(asset, src);
            return;
        }
        try {
            File file = new AssetHelper(context).getLocalPath(asset);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(response.body);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            VPLog.v(TAG, "caching failed : " + src + " " + e);
            onCachedFail(asset, src);
            return;
        }
        onCachedDone(asset, src);
    }

    @Override
    public void onIncomplete(IVPHttpClient client) {
        onCachedFail(asset, client.getRequest().url);
    }
}
