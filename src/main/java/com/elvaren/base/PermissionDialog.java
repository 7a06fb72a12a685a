/*
 * Shows a modal dialog listing requested permissions, one row per distinct label and description,
 * under a highlighted HTML title with a single OK button. The constructor keeps the names and
 * listeners and pre-formats the title. onCreate inflates the layout and builds a PermissionItem
 * per name from PackageManager data overlaid by local icon and description maps. It skips items
 * equal to an earlier one, then resizes fonts and spacing through DisplayHelper. Entry animations
 * replay on window focus, and dismiss() slides the panel down and fades the root before really
 * closing, with mIsDismissing guarding repeats.
 */
package com.elvaren.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PermissionDialog extends Dialog {
    private String[] mPermissions;
    private RippleRelativeLayout mOkButton;
    private LinearLayout mDialogLayout;
    private LinearLayout mWrapperLayout;
    private RelativeLayout mRootLayout;
    private RippleClickListener mOkListener;
    private RippleClickListener mCancelListener;
    /**
     * Set when the slide-down starts and cleared by show(); while true, dismiss() does nothing.
     */
    private boolean mIsDismissing;
    private Spanned mTitle;

    private TextView mTitleView;

    private DisplayHelper mResizer;

    /**
     * Icons that replace the group or permission icon from PackageManager; keys are fully
     * qualified names, which is why PermissionItem prefixes short names.
     */
    private HashMap<String, Integer> mPermissionIcons = new HashMap<String, Integer>() {{
        put(Manifest.permission.READ_EXTERNAL_STORAGE, R.drawable.permission_ic_folder);
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.drawable.permission_ic_folder);
        put(Manifest.permission.CAMERA, R.drawable.permission_ic_camera);
        put(Manifest.permission.ACCESS_COARSE_LOCATION, R.drawable.permission_ic_location);
        put(Manifest.permission.RECORD_AUDIO, R.drawable.permission_ic_mic);
        put(Manifest.permission.SYSTEM_ALERT_WINDOW, R.drawable.permission_ic_popup);
        put(Manifest.permission.READ_CONTACTS, R.drawable.permission_ic_address);
        put(Manifest.permission.GET_ACCOUNTS, R.drawable.permission_ic_address);
    }};

    /**
     * Strings that replace the platform description; permissions mapped to the same string get
     * equal descriptions, so with equal labels PermissionItem.equals treats them as one row.
     */
    private HashMap<String, Integer> mPermissionDescriptions = new HashMap<String, Integer>() {{
        put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_folder);
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_folder);
        put(Manifest.permission.CAMERA, R.string.permission_camera);
        put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_location);
        put(Manifest.permission.RECORD_AUDIO, R.string.permission_mic);
        put(Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.permission_popup);
        put(Manifest.permission.READ_CONTACTS, R.string.permission_address);
        put(Manifest.permission.GET_ACCOUNTS, R.string.permission_address);
    }};


    public PermissionDialog(Context context, String[] permissions, RippleClickListener okListener, RippleClickListener cancelListener) {
        super(context, R.style.CustomAlertDialog);

        mOkListener = okListener;
        mCancelListener = cancelListener;
        mPermissions = permissions;
        // Formatted here before any views exist, and applied to mTitleView in onCreate.
        String phoneRoot = context.getResources().getString(R.string.permission_title);
        mTitle = formatHtml(phoneRoot);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs on every focus gain, not only the first, so the fade-in and slide-up replay
        // whenever the dialog window regains focus.
        if(hasFocus){
            if(mRootLayout != null){
                mRootLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
            }

            if(mDialogLayout != null){
                mDialogLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.content_noti_dialog_slide_up));
            }

        }
    }

    @Override
    public void show() {
        // Dialog.show() runs onCreate on first display, so the layout fields are set by the time
        // the lines below run.
        super.show();

        mIsDismissing = false;

        // An animated dismiss leaves the panel INVISIBLE; clearing its animations and making it
        // visible lets a re-shown dialog appear again.
        if(mDialogLayout != null) {
            mRootLayout.clearAnimation();
            mDialogLayout.clearAnimation();
            mDialogLayout.setVisibility(View.VISIBLE);
        }

    }

    private Spanned formatHtml(String title) {
        // '#' opens and '%' closes a bold colored span: "Allow #camera% use" becomes "Allow <font
        // color='#77cdc9'><b>camera</b></font> use" before HTML parsing.
        title = title.replaceAll("#", "<font color='#77cdc9'><b>");
        title = title.replaceAll("%", "</b></font>");
        return Html.fromHtml(title);
    }

    private View createPermissionView(PermissionItem info) {
        View resultView = null;
        // A permission that PackageManager does not know yields no row; the caller checks for
        // null.
        if (info.isValid() == false) {
            Logger.d("HJ", "Parse failed");
        } else {
            // Inflated with no parent, so the row gets its final layout params only when addView
            // adds it.
            resultView = getLayoutInflater().inflate(R.layout.dialog_permission_item, null);

            ImageView icon = (ImageView) resultView.findViewById(R.id.img_permission);
            TextView label = (TextView) resultView.findViewById(R.id.tv_permission_name);
            TextView desc = (TextView) resultView.findViewById(R.id.tv_permission_hint);

            icon.setImageResource(info.getIconRes());

            label.setTypeface(Fonts.typeface);
            label.setText(info.getLabel());

            desc.setTypeface(Fonts.typeface);
            desc.setText(info.getDescription());

            // onCreate assigns mResizer before building rows, so this branch runs for the rows
            // created there.
            if(mResizer != null){
                mResizer.setTypefaceAndSize(Fonts.typeface, R.dimen.custom_dialog_permission_item_title_font_size, new TextView[]{label});
                mResizer.setTypefaceAndSize(Fonts.typeface, R.dimen.custom_dialog_permission_item_hint_font_size, new TextView[]{desc});

                if(mResizer.isCustomRatio()){
                    // Only top and bottom padding change; left and right keep the layout's values.
                    resultView.setPadding(resultView.getPaddingLeft(), (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_item_padding_top), resultView.getPaddingRight(), (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_item_padding_bottom));

                    View itemLayout = resultView.findViewById(R.id.ly_permission_item);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemLayout.getLayoutParams();
                    params.leftMargin = (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_item_margin_left);
                    itemLayout.setLayoutParams(params);
                }

            }
        }
        return resultView;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission);

        // Must be set before the permission loop below, which reads it through
        // createPermissionView.
        mResizer = DisplayHelper.getInstance(getContext());

        mRootLayout = (RelativeLayout)findViewById(R.id.ly_dialog_root);
        mDialogLayout = (LinearLayout)findViewById(R.id.ly_dialog);
        mWrapperLayout = (LinearLayout)mDialogLayout.findViewById(R.id.ly_permission_dialog_wrapper);
        mOkButton = (RippleRelativeLayout)findViewById(R.id.btn_permission_ok);
        // OK clicks go straight to the caller's listener.
        mOkButton.setOnClickRippleListener(mOkListener);
        mOkButton.setRippleColor(0x22ffffff);

        mTitleView = (TextView)findViewById(R.id.tv_permission_title);

        mTitleView.setText(mTitle);

        if(mPermissions != null){
            LinearLayout layout = (LinearLayout)findViewById(R.id.ly_permissions);

            ArrayList<PermissionItem> permissionList = new ArrayList<PermissionItem>();
            for(int i=0;i<mPermissions.length;i++) {
                PermissionItem info = new PermissionItem(mPermissions[i]);
                // contains calls info.equals on each earlier item, so a name whose label and
                // description match an earlier valid item is skipped. For example, read and write
                // external storage collapse when both resolve to the same group label.
                if(permissionList.contains(info) == false) {
                    View view = createPermissionView(info);
                    if (view != null)
                        layout.addView(view);
                    // Invalid items are recorded too, but never match later ones, because equals
                    // requires the earlier item to be valid.
                    permissionList.add(info);
                }
            }
        }
        
        // Runs after the rows are added, and touches only the title, button, panel and wrapper;
        // createPermissionView already sized the rows.
        resizeViews();
    }

    private void resizeViews(){

        if(mResizer != null){

            mResizer.setTypefaceAndSize(Fonts.typeface, R.dimen.custom_dialog_permission_title_font_size, new TextView[]{mTitleView});

            if(mOkButton != null){
                TextView ok = (TextView) mOkButton.findViewById(R.id.tv_permission_ok);
                mResizer.setTypefaceAndSize(Fonts.typeface, R.dimen.custom_dialog_permission_btn_ok_text_size, new TextView[]{ok});
            }

            // Spacing overrides apply only in custom-ratio mode; the font sizes above apply in
            // both modes.
            if(mResizer.isCustomRatio()) {

                if(mDialogLayout != null){
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mDialogLayout.getLayoutParams();
                    params.leftMargin = params.rightMargin = (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_margin_lr);
                    params.bottomMargin = (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_margin_bottom);
                    params.topMargin = (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_margin_top);
                    mDialogLayout.setLayoutParams(params);
                }

                if(mWrapperLayout != null){
                    int wpLr = (int) mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_wrapper_padding_lr);
                    mWrapperLayout.setPadding(wpLr, (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_wrapper_padding_top), wpLr, (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_wrapper_padding_bottom));
                }

                if(mTitleView != null){
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleView.getLayoutParams();
                    params.bottomMargin = (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_title_margin_bottom);
                    mTitleView.setLayoutParams(params);
                }

                if(mOkButton != null){
                    int okPadding = (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_btn_ok_padding_tb);
                    mOkButton.setPadding(mOkButton.getPaddingLeft(), okPadding, mOkButton.getPaddingRight(), okPadding);

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mOkButton.getLayoutParams();
                    params.bottomMargin = (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_btn_ok_margin_bottom);
                    params.topMargin = (int)mResizer.dimenIdToJpPx(R.dimen.custom_dialog_permission_btn_ok_margin_top);
                    mOkButton.setLayoutParams(params);

                }

            }
        }

    }

    @Override
    public void dismiss() {
        // The real close happens at the end of the root fade-out through Dialog.dismiss; the
        // slide-down only hides the panel.
        if(!mIsDismissing){
            if(mRootLayout != null){
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Calls Dialog.dismiss directly, bypassing this override so the animation
                        // does not start again.
                        PermissionDialog.super.dismiss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mRootLayout.startAnimation(fadeOutAnimation);
            }

            if(mDialogLayout != null) {
                Animation translateDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                translateDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The guard turns on only when the animation starts; from then until
                        // show(), further calls are ignored.
                        mIsDismissing = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(mDialogLayout != null){
                            // Hides the panel once it has slid out; show() makes it visible again.
                            mDialogLayout.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mDialogLayout.startAnimation(translateDownAnimation);
            }
        }
    }

    /**
     * With false, the dialog closes at once through Dialog.dismiss, with no animation and without
     * touching mIsDismissing.
     */
    public void dismissAnimated(boolean animated){
        if(animated){
            dismiss();
        }
        else{
            super.dismiss();
        }
    }

    @Override
    public void onBackPressed(){
        if(mCancelListener != null){
            // The cancel listener receives a null view.
            mCancelListener.onClickRipple(null);
        }
        // Dialog.onBackPressed cancels a cancelable dialog, and cancel goes through dismiss(), so
        // the back key also runs the animated close.
        super.onBackPressed();
    }


    /**
     * Resolves one permission name into a display label, description and icon, preferring its
     * permission group's data and falling back to the permission's own.
     */
    private class PermissionItem {

        private int mIconRes = -1;
        private String mLabel;
        private String mDescription;
        private boolean mValid = false;
        private String mPermissionName;

        public PermissionItem(String permission) {
            // Short names get the platform prefix, so "CAMERA" becomes
            // "android.permission.CAMERA"; any name containing a dot is used as is.
            permission = permission.contains(".") ? permission : "android.permission." + permission;
            mPermissionName = permission;
            PermissionInfo info = null;

            try {
                info = getContext().getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);

                try {
                    PermissionGroupInfo groupInfo = getContext().getPackageManager().getPermissionGroupInfo(info.group, PackageManager.GET_META_DATA);
                    mLabel = groupInfo.loadLabel(getContext().getPackageManager()).toString();
                    // Objects.toString turns a null description into "" before lookupDescription
                    // runs.
                    mDescription = lookupDescription(permission, Objects.toString(groupInfo.loadDescription(getContext().getPackageManager()), ""));
                    mIconRes = lookupIcon(permission, groupInfo.icon);

                    mValid = true;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.d("HJ", "Permission Error : " + permission);
                    mLabel = info.loadLabel(getContext().getPackageManager()).toString();
                    mDescription = lookupDescription(permission, Objects.toString(info.loadDescription(getContext().getPackageManager()), ""));
                    mIconRes = lookupIcon(permission, info.icon);
                    mValid = true;
                }

            } catch (PackageManager.NameNotFoundException e) {
                Logger.d("HJ", "Permission Error : " + permission);
            }

        }

        private int lookupIcon(String permission, int defValue) {
            // A mapped entry wins; otherwise the group or permission icon passed in is kept.
            int result = defValue;
            if (mPermissionIcons.containsKey(permission)) {
                result = mPermissionIcons.get(permission);
            } else {
                Logger.e("HJ", "Error : Can't find permission describe : " + permission + " -> convert default : " + defValue);
            }
            return result;
        }


        private String lookupDescription(String permission, String def) {
            String result = def;
            if (mPermissionDescriptions.containsKey(permission)) {
                result = getContext().getResources().getString(mPermissionDescriptions.get(permission));
            } else {
                Logger.e("HJ", "Error : Can't find permission describe : " + permission + " -> convert default : " + def);
            }
            return result;
        }

        public int getIconRes() {
            return mIconRes;
        }

        public boolean isValid() {
            return mValid;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getLabel() {
            return mLabel;
        }


        @Override
        public boolean equals(Object o) {
            // Only label and description count; name and icon are ignored, so two permissions with
            // the same label and description compare equal. The other item must be valid, so
            // nothing equals an invalid item.
            return o != null
                    && o instanceof PermissionItem
                    && ((PermissionItem) o).mValid
                    && ((PermissionItem) o).getLabel().equals(mLabel)
                    && ((PermissionItem) o).getDescription().equals(mDescription)
                    ;
        }
    }
}
