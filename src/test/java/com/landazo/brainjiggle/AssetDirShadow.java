package com.landazo.brainjiggle;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * On a device AssetManager.list names a folder's direct children, as TasksStorage expects;
 * Robolectric's port names every file below the folder, so this folds them back.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class AssetDirShadow extends ShadowArscAssetManager14 {
	/**
	 * Replaces the static native listing on API 34 and up.
	 */
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String f : ShadowArscAssetManager10.nativeList(ptr, path))
			names.add(f.contains("/") ? f.substring(0, f.indexOf('/')) : f);
		return names.toArray(new String[0]);
	}
}
