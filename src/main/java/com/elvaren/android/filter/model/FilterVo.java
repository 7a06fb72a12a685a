/*
 * Filter entry with strength, color, sync flags and a shader image source that is a file path or a
 * raw resource id, at most one at a time. setCategory also picks a prefix that getFileKey puts in
 * front of the normalized id. loadBitmap opens whichever source is set and decodes it through the
 * engine's FilterManager. serialize and fromJson convert the main fields and the thumbnail to and
 * from a JSON string, and fromJson fills this instance in place.
 */
package com.elvaren.android.filter.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.elvaren.android.engine.filter.FilterManager;
import com.elvaren.android.filter.manager.ThumbManager;
import com.elvaren.base.helper.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterVo extends FilterItem {
	private int strength = 100;
	private int color;
	private int index;
	private boolean sticky = false;

	private boolean highlighted;
	private int skipCount = -1;
	private boolean parsed = false;
	private boolean sync = false;
	private boolean liked = false;
	private boolean needsDownload = false;

	private String shaderPath;
	private String prefix;

	private int shaderRes = -1;

	@Override
	public String getTypeName() {
		return "filter_vo";
	}

	/**
	 * Exact, case-sensitive match against the value getTypeName returns; null gives false.
	 */
	public static boolean isFilterVoType(String typeName) {
		if (!"filter_vo".equals(typeName)) return false;
		return true;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public boolean isParsed() {
		return parsed;
	}

	public void setParsed(boolean parsed) {
		this.parsed = parsed;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	/** A store filter whose LUT is not on this device yet. */
	public boolean needsDownload() {
		return needsDownload;
	}

	public void setNeedsDownload(boolean needsDownload) {
		this.needsDownload = needsDownload;
	}

	/** A filter of the filter store rather than of the catalogue that ships with the app. */
	public boolean isStoreItem() {
		// Any negative category counts as a store item; setCategory gives -1 the prefix "p_".
		return getCategory() < 0;
	}

	public boolean isOriginal() {
		// The match ignores case, so "original" also matches; a null id gives false.
		return "Original".equalsIgnoreCase(getId());
	}

	/** A premium filter stays locked. */
	public boolean isLocked() {
		return isPremium();
	}

	/**
	 * Setting a path resets the resource id to -1, and setShaderRes clears the path, so only one
	 * source is active at a time.
	 */
	public void setShaderPath(String shaderPath) {
		this.shaderRes = -1;
		this.shaderPath = shaderPath;
	}

	public void setShaderRes(int shaderRes) {
		this.shaderPath = null;
		this.shaderRes = shaderRes;
	}

	public int getSkipCount() {
		return skipCount;
	}

	public void setSkipCount(int skipCount) {
		this.skipCount = skipCount;
	}

	@Override
	public void setCategory(int category) {
		super.setCategory(category);
		// The category decides the prefix of the file key.
		switch (category) {
			case 0:
				this.prefix = "c_";
				break;
			case -1:
				this.prefix = "p_";
				break;
			case 2:
				this.prefix = "u_";
				break;
			default:
				this.prefix = "";
				break;
		}
	}

	/**
	 * Lowercases the id, turns spaces into underscores, drops dots and prepends the prefix; id
	 * "Film No.1" in category 0 gives "c_film_no1". A null id yields "".
	 */
	public @NonNull String getFileKey() {
		String ret = "";
		if (getId() != null) {
			String name = getId().toLowerCase();
			if (name.contains(" ")) name = name.replace(" ", "_");

			if (name.contains(".")) name = name.replace(".", "");
			ret = prefix + name;
		}
		return ret;
	}

	/**
	 * Opens the file path when set, otherwise the raw resource when its id is positive. Open
	 * failures are logged and leave the stream null, so the result is null when no source is set
	 * or the source cannot be opened.
	 */
	public Bitmap loadBitmap(Resources res) {
		Bitmap bmp = null;
		InputStream is = null;

		if (this.shaderPath != null) {
			File f = new File(this.shaderPath);
			try {
				is = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				Logger.d("Jack", "Open File Error : " + e.toString());
				e.printStackTrace();
			}
		} else if (this.shaderRes > 0) {
			try {
				is = res.openRawResource(this.shaderRes);
			} catch (Exception e) {
				Logger.d("Jack", "Open Raw Error : " + e.toString());
				e.printStackTrace();
			}
		}

		if (is != null) {
			try {
				bmp = FilterManager.getInstance().decodeStream(is);
				is.close();
			} catch (FileNotFoundException e) {
				Logger.d("Jack", "FileNotFoundException : " + e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Logger.d("Jack", "IOException : " + e.toString());
				e.printStackTrace();
			}
		}
		return bmp;
	}

	/**
	 * The resource id is written only when positive, otherwise the path under "shader"; a null
	 * path leaves the key out because JSONObject.put with null removes it. The thumb object is
	 * always written, and is empty without a thumbnail. A JSONException makes the result null.
	 */
	@Override
	public String serialize() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", getId());
			obj.put("category", getCategory());
			obj.put("strength", getStrength());
			obj.put("skipcount", getSkipCount());
			obj.put("sync", isSync());
			if (this.shaderRes > 0) {
				obj.put("shaderRes", shaderRes);
			} else {
				obj.put("shader", shaderPath);
			}
			obj.put("color", getColor());

			JSONObject objThumb = new JSONObject();
			if (getThumb() != null) {
				objThumb.put("type", getThumb().getType());
				objThumb.put("data", getThumb().getData());
			}
			obj.put("thumb", objThumb);

		} catch (JSONException e) {
			Logger.d("HJ", "Exception : " + e.toString());
			e.printStackTrace();
			obj = null;
		}
		return obj != null ? obj.toString() : null;
	}

	/**
	 * Fields are set on this instance as they are read, so a failure partway leaves the earlier
	 * fields changed while returning null. The name is copied from the id, and parsed becomes true
	 * only after every step succeeds.
	 */
	public FilterVo fromJson(String json) {
		FilterVo item = null;
		try {
			JSONObject jObj = null;
			jObj = new JSONObject(json);

			setId(jObj.getString("id"));
			setName(getId());
			setCategory(jObj.getInt("category"));
			setStrength(jObj.getInt("strength"));

			// A missing or JSON-null "skipcount" keeps the current skip count.
			if (!jObj.isNull("skipcount")) setSkipCount(jObj.getInt("skipcount"));
			setSync(jObj.getBoolean("sync"));
			// Mirrors serialize: a "shaderRes" key wins, otherwise "shader" is read and defaults
			// to null.
			if (jObj.has("shaderRes")) {
				setShaderRes(jObj.getInt("shaderRes"));
			} else {
				setShaderPath(jObj.optString("shader", null));
			}
			setColor(jObj.getInt("color"));
			item = this;


			// "thumb" must be an object or parsing fails; a thumbnail is created only when both
			// type and data exist, so the empty object from serialize leaves the current thumbnail
			// unchanged.
			JSONObject objThumb = jObj.getJSONObject("thumb");
			if (objThumb.has("type") && objThumb.has("data")) {
				setThumb(ThumbManager.create(objThumb.getString("type"), objThumb
						.getString("data")));
			}
			this.parsed = true;

		} catch (JSONException e) {
			Logger.d("HJ", "Exception : " + e.toString());
			e.printStackTrace();
			item = null;
		}

		return item;
	}

}
