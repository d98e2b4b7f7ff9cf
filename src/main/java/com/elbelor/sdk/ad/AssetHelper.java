/*
 * Downloads ad assets into a local cache and points each asset's source at its cached file URI.
 * The cache root is external storage when it is mounted, writable and both storage permissions are
 * granted; otherwise it is the app cache directory. Under that root, the asset's scope picks the
 * subdirectory. A WebP source is preferred when one is present and supported, and the plain source
 * is used if it fails. A file that already exists is not downloaded again.
 */
package com.elbelor.sdk.ad;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.WebPUtils;
import com.elbelor.sdk.util.vphttpclient.ResponseAssetCacheListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class AssetHelper {
	private static final String TAG = "AssetHelper";
	private static final String CACHE_BASE_DIRNAME = ".ElbeLor";

	private final Context context;
	
	// constructors
	public AssetHelper(Context context) {
		this.context = context;
	}
	
	// private static methods
	private static File getAssetBasePath(Context context) {
		// The root is chosen again on every call, giving either <external>/.ElbeLor/assets or
		// <cacheDir>/.ElbeLor/assets, so it can change between calls if permissions or mount state
		// change.
		boolean existsExternalStorageCache;
		File vpDirOnExternalStorage = null;
		
		String status = Environment.getExternalStorageState();
		File sdCardDir = Environment.getExternalStorageDirectory();
		if (Environment.MEDIA_MOUNTED.equals(status)
				&& SdkUtils.CheckPermissionGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")
				&& SdkUtils.CheckPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE")
				&& sdCardDir != null
				&& sdCardDir.canWrite()) {
			existsExternalStorageCache = true;
			vpDirOnExternalStorage = new File(Environment.getExternalStorageDirectory(), CACHE_BASE_DIRNAME);
		}
		else {
			existsExternalStorageCache = false;
		}
		
		File vpDir = existsExternalStorageCache ? vpDirOnExternalStorage : new File(context.getCacheDir(), CACHE_BASE_DIRNAME);
		return new File(vpDir, "assets");
	}
	
	private static boolean isInsideDirectory(File base, File file) {
		// Canonical paths resolve ".." and symbolic links before the comparison. Appending the
		// separator keeps a sibling such as "assets2" from passing for "assets", and the base
		// itself does not count as inside. An IOException counts as outside.
		try {
			String baseCanonical = base.getCanonicalPath();
			String fileCanonical = file.getCanonicalPath();
			return fileCanonical.startsWith(baseCanonical + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	// private instance methods
	private void cacheAsset(Asset asset, String src, @NonNull ResponseAssetCacheListener listener) {
		try {
			// The existence check uses the path derived from asset.getSrc(), while src is the URL
			// that is fetched. An invalid URI or an unknown scope is only logged, and the listener
			// gets no callback.
			File localPath = getLocalPath(asset);
			if (!localPath.exists()) {
				VPLog.v(TAG, "Start to cache - " + asset.getId() + " : " +  src + " Try to download " + this);
				VPHttpClient.Get(src, null, null, listener);
			} else {
				VPLog.v(TAG, "Already cached - " + asset.getId() + " : " +  asset.getSrc() + " " + localPath.getName() + " " + this);
				listener.onCachedDone(asset, src);
			}
		} catch (URISyntaxException e) {
			VPLog.v(TAG, "Asset Src is invalid.");
		} catch (Impression.ImpressionCacheException e) {
			VPLog.v(TAG, "Asset Src is not writable.");
		}
	}
	
	private File getLocalDirectory(Asset asset) throws Impression.ImpressionCacheException {
		File basePath = getAssetBasePath(context);
		String pathStr;
		
		// Examples: a permanent asset goes to permanent/<id>/<version>, a process asset with id 7
		// to process/7, and an impression asset to impression/<impId>/<index>/<id>.
		if ("permanent".equals(asset.getScope())) {
			pathStr = String.format("%s/%s/%s", asset.getScope(), asset.getId(), asset.getVersion());
		}
		else if ("process".equals(asset.getScope())) {
			pathStr = String.format("%s/%s", asset.getScope(), asset.getId());
		}
		else if ("impression".equals(asset.getScope())) {
			pathStr = String.format("%s/%s/%s/%s", asset.getScope(), asset.getImpId(), asset.getIndex(), asset.getId());
		}
		else {
			throw new Impression.ImpressionCacheException("Unknown Scope '" + asset.getScope() + "'", null);
		}
		
		File localDirectory = new File(basePath, pathStr);
		if (!isInsideDirectory(basePath, localDirectory)) {
			throw new Impression.ImpressionCacheException("Invalid asset path '" + pathStr + "'", null);
		}
		
		return localDirectory;
	}
	
	// public instance methods
	public void cacheAsset(Asset asset) {
		// A null asset, or a base64 asset that already holds its data, is only logged, and nothing
		// is downloaded.
		if (asset == null) {
			VPLog.i(TAG, "asset is null");
		}
		else if (asset.isUseBase64() && asset.getSrcBase64() != null) {
			VPLog.v(TAG, "Already cached base64 - " + asset.getId());
		}
		else {
			ResponseAssetCacheListener listener = new ResponseAssetCacheListener(context, asset) {
				
				@Override
				public void onCachedDone(Asset asset, String src) {
					File localPath;
					try {
						localPath = AssetHelper.this.getLocalPath(asset);
					} catch (URISyntaxException e) {
						VPLog.v(TAG, "Asset Local Path is invalid.");
						onCachedFail(asset, src);
						return;
					} catch (Impression.ImpressionCacheException e) {
						VPLog.v(TAG, "Asset Local Path is not writable.");
						onCachedFail(asset, src);
						return;
					}
					
					// The new file: URI makes later getLocalPath calls return this file directly.
					asset.setSrc(localPath.toURI().toString());
					
					VPLog.v(TAG, "cacheAssetAfter scope:" + asset.getScope() + " localpath : " + localPath.toURI().toString());
				}
				
				// falls back to the original source when the WebP source failed
				@Override
				public void onCachedFail(Asset asset, String src) {
					// A retry happens only when the WebP source failed; it uses the plain source
					// and this same listener, so a failure of the plain source ends the chain.
					if (StringUtils.isSame(asset.getSrcWebP(), src)) {
						AssetHelper.this.cacheAsset(asset, asset.getSrc(), this);
					}
				}
				
			};
			
			if (StringUtils.isNotEmpty(asset.getSrcWebP()) && WebPUtils.isWebPSupported()) {
				cacheAsset(asset, asset.getSrcWebP(), listener);
			}
			else {
				cacheAsset(asset, asset.getSrc(), listener);
			}
		}
	}
	
	public void clearAssets() throws Impression.ImpressionCacheException {
		File assetBasePath = getAssetBasePath(context);
		
		// Permanent-scope files are kept; only the process and impression trees are deleted.
		File forDeleting = new File(assetBasePath, "process");
		SdkUtils.deleteRecursive(forDeleting);
		VPLog.v(TAG, "delete " + forDeleting + " exists:" + forDeleting.exists());
		
		forDeleting = new File(assetBasePath, "impression");
		SdkUtils.deleteRecursive(forDeleting);
		VPLog.v(TAG, "delete " + forDeleting + " exists:" + forDeleting.exists());
	}
	
	public File getLocalPath(Asset asset) throws URISyntaxException, Impression.ImpressionCacheException {
		URI uri = new URI(asset.getSrc());
		VPLog.v(TAG, asset.getSrc());
		// A file: source is already local, so its path is returned as is, with no scope or
		// containment check.
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		
		File localDirectory = getLocalDirectory(asset);
		// Only the last segment of the URL path becomes the file name, so /a/b/img.png is stored
		// as <directory>/img.png.
		File localFile = new File(localDirectory, new File(uri.getPath()).getName());
		if (!isInsideDirectory(localDirectory, localFile)) {
			throw new Impression.ImpressionCacheException("Invalid asset file name '" + localFile.getName() + "'", null);
		}
		
		return localFile;
	}
}
