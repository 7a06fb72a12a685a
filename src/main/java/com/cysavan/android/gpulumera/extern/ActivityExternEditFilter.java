/*
 * Supplies "nav_filter filter" to ExternEditBaseActivity through its getNavTarget override.
 */
package com.cysavan.android.gpulumera.extern;

public class ActivityExternEditFilter extends ExternEditBaseActivity
{
	@Override
	protected String getNavTarget()
	{
		return "nav_filter filter";
	}
}
