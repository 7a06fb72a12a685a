/*
 * Supplies "nav_decoration light_effect" to ExternEditBaseActivity through its getNavTarget
 * override.
 */
package com.cysavan.android.gpulumera.extern;

public class ActivityExternEditEffect extends ExternEditBaseActivity
{
	@Override
	protected String getNavTarget()
	{
		return "nav_decoration light_effect";
	}
}
