/*
 * Supplies "nav_face_edit" to ExternEditBaseActivity through its getNavTarget override.
 */
package com.cysavan.android.gpulumera.extern;

public class ActivityExternBeautyEdit extends ExternEditBaseActivity {
    @Override
    protected String getNavTarget() {
        return "nav_face_edit";
    }
}
