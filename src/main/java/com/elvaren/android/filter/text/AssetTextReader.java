package com.elvaren.android.filter.text;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetTextReader {

	/**
	 * Returns the whole asset decoded as UTF-8, or null when opening or reading throws an
	 * IOException.
	 */
	public static String readAssetText(Context context, String assetPath) {
		String res = null;
		try {
			InputStream is = context.getAssets().open(assetPath);

			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			res = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return res;
	}

}
