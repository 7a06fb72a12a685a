/*
 * Holds one public boolean flag, enabled, which starts false.
 */
package com.elvaren.android.ad;

public class AdFlags {

	public AdFlags() {
	}

	public boolean enabled;
}
