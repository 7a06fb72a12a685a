/*
 * Supplies "nav_default_edit" to ExternEditBaseActivity through its getNavTarget override.
 */
package com.cysavan.android.gpulumera.extern;

public class ActivityExternEdit extends ExternEditBaseActivity
{
	@Override
	protected String getNavTarget() {
		return "nav_default_edit";
	}
}
