/*
 * Shows a modal alert with a title, an optional message, a caution icon and positive and negative
 * buttons, and reports button presses to a DialogResultListener. Callers configure it through the
 * constructors and chained setters before it is first shown. onCreate then picks a layout, hides
 * its two containers, binds text, icon and buttons in onInitLayout, and sizes them in
 * resizeLayout. When the window gains focus, the root fades in and the panel slides up; dismiss
 * runs the reverse animations before closing the window. The animation callbacks share the
 * mIsBlocking and mIsDismissStart flags, which keep clicks and repeat dismiss calls out while
 * those animations run.
 */
package com.elvaren.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.TintManager;

/**
 * Subclasses extend it through the hooks getChideLayoutRes, onCreatedView, onInitLayout and
 * resizeCustomResizeLayout, which onCreate reaches in that order.
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener, RippleClickListener {

    private DialogResultListener mOnDialogResult;
    protected String mTitle;
    protected String mContent;
    protected Spanned mSpannedTitle;
    protected Spanned mSpannedContent;
    /**
     * Picks both the built-in layout and the resize path. onCreate reads it, so setDialogType must
     * be called before the dialog is first shown.
     */
    protected AlertType mAlertType = AlertType.USER_INPUT;
    /**
     * Null means no tint. Otherwise its primary colour paints the icon and, for USER_INPUT, the
     * positive button text.
     */
    protected TintManager.TintMode mColorType = null;

    protected RelativeLayout ly_dialog_root = null;
    protected RelativeLayout ly_dialog = null;

    /**
     * onInitLayout only uses ids above zero, so -1 or any value of zero or less selects the
     * default caution drawable.
     */
    protected int mCautionIconID = -1;

    protected TextView tv_title;
    protected TextView tv_msg;
    protected ImageView iv_caution;


    protected String mButtonTxtPosi = null;
    protected String mButtonTxtNega = null;

    protected int mPosiBackground = -1;
    protected TextView tv_dialog_posi;
    protected TextView tv_dialog_nega;

    protected View btn_posi;

    protected View btn_nega;

    /**
     * ARGB colour handed to each RippleRelativeLayout button in onInitLayout.
     */
    protected int mRippleColor = 0xff77cdc9;

    /**
     * True only from the start of the slide-down in dismiss until it ends, so dismiss calls in
     * that span return at once.
     */
    protected boolean mIsDismissStart = false;
    /**
     * While true, onClickView ignores presses. It is true while the entry slide-up runs, and from
     * the start of the exit slide-down on, because nothing resets it after dismissal begins.
     */
    protected boolean mIsBlocking = false;

    protected DisplayHelper mDisHelper;

    /**
     * onCreate replaces this with the result of getLayoutRes, so after creation it holds the id
     * that was passed to setContentView.
     */
    private int mLayoutResourceID = -1;

    /**
     * Sets no title, message or listener. The title view keeps the layout's text, the message view
     * is hidden, and setOnDialogResult can supply the listener later.
     */
    public CustomAlertDialog(Context context) {
        super(context, R.style.CustomAlertDialog);
    }

    public CustomAlertDialog(Context context, Spanned title, Spanned content, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        mSpannedTitle = title;
        mSpannedContent = content;
        mOnDialogResult = listener;

    }

    public CustomAlertDialog(Context context, Spanned title, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        mSpannedTitle = title;
        mOnDialogResult = listener;

    }

    public CustomAlertDialog(Context context, Spanned title, String content, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        mSpannedTitle = title;
        mContent = content;
        mOnDialogResult = listener;

    }

    public CustomAlertDialog(Context context, String title, Spanned content, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        mTitle = title;
        mSpannedContent = content;
        mOnDialogResult = listener;

    }

    public CustomAlertDialog(Context context, String title, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        mTitle = title;
        mOnDialogResult = listener;

    }

    public CustomAlertDialog(Context context, String title, String content, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        mTitle = title;
        mContent = content;
        mOnDialogResult = listener;

    }

    /**
     * Must be called before the dialog is created, because onCreate and resizeLayout read the
     * type.
     */
    public CustomAlertDialog setDialogType(AlertType type) {
        mAlertType = type;

        return this;
    }

    public CustomAlertDialog setCustomType(String userClassName) {

        return this;
    }

    public CustomAlertDialog setColorType(TintManager.TintMode colorType) {
        mColorType = colorType;

        return this;
    }

    /**
     * The string resource is resolved right away through the dialog's context.
     */
    public CustomAlertDialog setAlertButtonPosi(int resId) {
        return setAlertButtonPosi(getContext().getString(resId));
    }

    public CustomAlertDialog setAlertButtonNega(int resId) {
        return setAlertButtonNega(getContext().getString(resId));
    }

    public CustomAlertDialog setAlertButtonPosi(String button) {
        mButtonTxtPosi = button;
        return this;
    }

    public CustomAlertDialog setAlertButtonNega(String button) {
        mButtonTxtNega = button;
        return this;
    }

    /**
     * Used only when the type is CUSTOM and getChideLayoutRes returns -1.
     */
    public CustomAlertDialog setLayoutView(@LayoutRes int layoutResource) {
        mLayoutResourceID = layoutResource;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The layout is chosen here rather than in the constructor, so setters called after
            // construction, such as setDialogType and setLayoutView, still count.
            mLayoutResourceID = getLayoutRes();
            setContentView(mLayoutResourceID);
            mDisHelper = DisplayHelper.getInstance(getContext());
            ly_dialog_root = (RelativeLayout) findViewById(R.id.ly_dialog_root);
            // Both containers start invisible. The entry animations in onWindowFocusChanged make
            // them visible, and dismiss uses the root's visibility to tell whether that has
            // happened yet.
            ly_dialog_root.setVisibility(View.INVISIBLE);

            ly_dialog = (RelativeLayout) findViewById(R.id.ly_dialog);
            ly_dialog.setVisibility(View.INVISIBLE);

            // Subclass hook that runs after the content view is set and before the standard views
            // are looked up and bound.
            onCreatedView();

            onInitLayout();

            // Must follow onInitLayout, because resizeUserInput uses tv_title, tv_msg, iv_caution
            // and the button fields that onInitLayout fills.
            resizeLayout();


        } catch (Exception e) {
            // Any failure in the steps above is logged and swallowed, so the remaining steps are
            // skipped and the dialog shows whatever was set up by then.
            Logger.d("Jack", "Exception layout : " + mLayoutResourceID + " cause by " + e.toString());
            e.printStackTrace();

        }

    }

    protected void onCreatedView() {

    }

    // A custom dialog without a layout resource keeps -1 here
    private @LayoutRes int getLayoutRes() {
        // A subclass layout from getChideLayoutRes takes precedence, and mAlertType decides only
        // when it returns -1. Example: a CUSTOM dialog given setLayoutView(x) and no override gets
        // x, while a USER_INPUT dialog gets custom_dialog_user_input.
        int layout = getChideLayoutRes();
        if (getChideLayoutRes() == -1) {
            switch (mAlertType) {
                case CUSTOM:
                    if (mLayoutResourceID == -1) {
                        Logger.d("HJ", "Need Layout resource");
                        // The dialog is dismissed, and -1 is still returned for onCreate to pass
                        // to setContentView.
                        dismiss();
                    } else {
                        layout = mLayoutResourceID;
                    }
                    break;
                case USER_INPUT:
                default:
                    layout = R.layout.custom_dialog_user_input;
                    break;
            }
        }

        return layout;
    }

    /**
     * Subclasses return their own layout id here. -1 means none and falls back to the choice by
     * type.
     */
    protected int getChideLayoutRes() {
        return -1;
    }

    @Override
    public void dismiss() {
        // Repeat calls during the exit slide-down stop here. mIsDismissStart is set only once that
        // animation actually starts.
        if (mIsDismissStart)
            return;
        // Before the entry fade-in has started the root is still hidden, so close at once.
        if (ly_dialog_root != null && ly_dialog_root.getVisibility() != View.VISIBLE) {
            super.dismiss();
            return;
        }
        if (ly_dialog_root != null) {
            Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (ly_dialog_root != null)
                        ly_dialog_root.setVisibility(View.INVISIBLE);

                    // Once the root is shown, the window closes only when the fade-out ends.
                    // Without ly_dialog_root this method never closes the window.
                    CustomAlertDialog.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ly_dialog_root.startAnimation(ani);

        }

        // The panel slide-down runs alongside the root fade-out. Its callbacks only manage the
        // flags and hide the panel; closing the window is left to the fade-out listener.
        if (ly_dialog != null) {
            Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // mIsBlocking is not reset when the animation ends, so the buttons stay inert
                    // once dismissal has begun.
                    mIsDismissStart = true;
                    mIsBlocking = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (ly_dialog != null) {
                        ly_dialog.setVisibility(View.INVISIBLE);
                    }
                    mIsDismissStart = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ly_dialog.startAnimation(ani);
        }

    }

    /**
     * With false, the window closes at once, with no animations and without touching the flags.
     */
    public void dismiss(boolean isAnimation) {
        if (isAnimation) {
            dismiss();
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs each time the window regains focus, not only on first show, so the entry animations
        // start again whenever focus returns.
        if (hasFocus) {
            if (ly_dialog_root != null) {
                Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The root becomes visible only once the fade actually starts, and that is
                        // what lets dismiss close at once before this point.
                        if (ly_dialog_root != null)
                            ly_dialog_root.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ly_dialog_root.startAnimation(ani);
            }

            if (ly_dialog != null) {

                Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.content_noti_dialog_slide_up);
                ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (ly_dialog != null)
                            ly_dialog.setVisibility(View.VISIBLE);
                        // Clicks are ignored until the slide-up finishes.
                        mIsBlocking = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        mIsBlocking = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ly_dialog.startAnimation(ani);
            }
        }
    }

    /**
     * Reads the configured texts, icon, colour type and ripple colour once, so setters called
     * after creation do not update the views. Each view lookup is null-checked, so a layout may
     * omit any of these views.
     */
    protected void onInitLayout() {
        //Text
        tv_title = (TextView) findViewById(R.id.tv_title);
        if (tv_title != null) {
            // A String title wins over a Spanned one. With both null, the title view keeps the
            // layout's text.
            if (mTitle != null) {
                tv_title.setText(mTitle);
            } else if (mSpannedTitle != null) {
                tv_title.setText(mSpannedTitle);
            }
        }

        tv_msg = (TextView) findViewById(R.id.tv_msg);
        if (tv_msg != null) {
            if (mContent != null) {
                tv_msg.setText(mContent);
            } else if (mSpannedContent != null) {
                tv_msg.setText(mSpannedContent);
            } else {
                // With no message of either kind, the message view is removed from the layout
                // rather than shown empty.
                tv_msg.setVisibility(View.GONE);
            }
        }

        //Icon
        iv_caution = (ImageView) findViewById(R.id.iv_caution);


        btn_posi = findViewById(R.id.btn_posi);

        if (btn_posi != null) {

            // Ripple buttons report through onClickRipple and other views through onClick; both
            // end in onClickView.
            if (btn_posi instanceof RippleRelativeLayout) {
                ((RippleRelativeLayout) btn_posi).setOnClickRippleListener(this);
            } else {
                btn_posi.setOnClickListener(this);
            }
            tv_dialog_posi = (TextView) btn_posi.findViewById(R.id.tv_dialog_posi);

        }

        btn_nega = findViewById(R.id.btn_nega);
        if (btn_nega != null) {
            if (btn_nega instanceof RippleRelativeLayout) {
                ((RippleRelativeLayout) btn_nega).setOnClickRippleListener(this);
            } else {
                btn_nega.setOnClickListener(this);
            }
            tv_dialog_nega = (TextView) btn_nega.findViewById(R.id.tv_dialog_nega);
        }

        // Missing button texts fall back to the dialog_button_posi and dialog_button_nega string
        // resources.
        if (tv_dialog_posi != null) {
            if (mButtonTxtPosi != null) {
                tv_dialog_posi.setText(mButtonTxtPosi);
            } else {
                tv_dialog_posi.setText(getContext().getString(R.string.dialog_button_posi));
            }
        }

        if (tv_dialog_nega != null) {
            if (mButtonTxtNega != null) {
                tv_dialog_nega.setText(mButtonTxtNega);
            } else {
                tv_dialog_nega.setText(getContext().getString(R.string.dialog_button_nega));
            }
        }

        if (iv_caution != null) {
            try {
                // Example: an mCautionIconID of -1 or 0 loads alert_ic_caution, and any positive
                // id loads that drawable. With a colour type, SRC_ATOP paints the icon in the
                // primary colour while keeping the drawable's alpha; otherwise any filter is
                // cleared.
                Drawable drawable = ContextCompat.getDrawable(getContext(), mCautionIconID > 0 ? mCautionIconID : R.drawable.alert_ic_caution);
                if (drawable != null) {
                    if (mColorType != null) {
                        drawable.setColorFilter(mColorType.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        drawable.clearColorFilter();
                    }
                }
                iv_caution.setImageDrawable(drawable);
            } catch (Exception e) {
                Logger.d("Jack", "getDrawableException : " + e.toString());
                // The fallback sets the same resource directly, without the tint.
                iv_caution.setImageResource(mCautionIconID > 0 ? mCautionIconID : R.drawable.alert_ic_caution);
            }

        }

        // Only USER_INPUT dialogs colour the positive button text.
        if (mAlertType == AlertType.USER_INPUT && mColorType != null) {
            if (tv_dialog_posi != null)
                tv_dialog_posi.setTextColor(mColorType.getPrimaryColor());
        }

        setRippleColor(btn_posi);
        setRippleColor(btn_nega);
    }

    /**
     * Views that are not RippleRelativeLayout are left unchanged.
     */
    private void setRippleColor(View v) {
        if (v != null) {
            if (v instanceof RippleRelativeLayout) {
                ((RippleRelativeLayout) v).setRippleColor(mRippleColor);
            }
        }
    }

    /**
     * Must be set before the dialog is created. Ids of zero or less fall back to the default icon.
     */
    public void setCautionIcon(int resId) {
        mCautionIconID = resId;
    }

    public void setPosiBackground(int resId) {
        mPosiBackground = resId;
    }

    /**
     * Takes effect only if called before the dialog is created, since onInitLayout applies it
     * once.
     */
    public void setRippleColor(int color) {
        mRippleColor = color;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        onClickView(v);

    }

    @Override
    public void onClickRipple(View v) {
        onClickView(v);
    }

    private void onClickView(View v) {
        // Presses are dropped when no listener is set or while mIsBlocking is true. Views are
        // matched by identity against the two button fields, so any other view is ignored. Nothing
        // here dismisses the dialog; the listener decides that.
        if (v != null && mOnDialogResult != null && !mIsBlocking) {
            if (v == btn_posi) {

                mOnDialogResult.onResultPositive(this);
            } else if (v == btn_nega) {
                mOnDialogResult.onResultNegative(this);
            }
        }
    }

    public void setOnDialogResult(DialogResultListener listener) {
        mOnDialogResult = listener;
    }

    /**
     * Converts a dimension resource through the display helper and truncates toward zero, so 12.8
     * becomes 12. It needs mDisHelper, which onCreate sets.
     */
    protected int getSize(@DimenRes int resid) {
        return (int) mDisHelper.dimenIdToJpPx(resid);
    }

    protected void resizeLayout() {

        // Types other than these two are not resized. A subclass with the USER_INPUT type and its
        // own layout still goes through resizeUserInput, so its layout needs the same view ids.
        switch (mAlertType) {

            case USER_INPUT:
                resizeUserInput();
                break;
            case CUSTOM:
                resizeCustomResizeLayout(ly_dialog_root);
                break;
        }
    }

    /**
     * Greys out and disables the negative button. It looks the button up again rather than using
     * the field, and it reassigns tv_dialog_nega along the way.
     */
    public void setBlockOverwrite() {
        btn_nega = findViewById(R.id.btn_nega);
        if (btn_nega != null) {
            tv_dialog_nega = (TextView) btn_nega.findViewById(R.id.tv_dialog_nega);
            tv_dialog_nega.setTextColor(Color.parseColor("#e7e7e7"));
            btn_nega.setEnabled(false);
            btn_nega.setOnClickListener(null);
        }
    }

    /**
     * Hook for CUSTOM dialogs that receives the root container; it does nothing here.
     */
    protected void resizeCustomResizeLayout(View layout) {
    }

    private void resizeUserInput() {
        TextView posi = (TextView) findViewById(R.id.tv_dialog_posi);
        TextView nega = (TextView) findViewById(R.id.tv_dialog_nega);

        // Typeface and text sizes apply to every USER_INPUT dialog. The margins and paddings below
        // apply only when the display helper reports a custom ratio.
        mDisHelper.setTypefaceAndSize(Fonts.typeface, R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{tv_title});
        mDisHelper.setTypefaceAndSize(Fonts.typeface, R.dimen.custom_dialog_user_input_message_text_size, new TextView[]{tv_msg});
        mDisHelper.setTypefaceAndSize(Fonts.typeface, R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{posi, nega});

        if (mDisHelper.isCustomRatio()) {

            // Each block reads a view's current layout params, overwrites some margins, and sets
            // them back so the change takes effect. The casts assume the parents use
            // margin-capable params.
            RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams) ly_dialog.getLayoutParams();
            lp.bottomMargin = getSize(R.dimen.custom_dialog_user_input_margin_bottom);

            lp.leftMargin = getSize(R.dimen.custom_dialog_user_input_margin_lr);
            lp.rightMargin = getSize(R.dimen.custom_dialog_user_input_margin_lr);

            ly_dialog.setLayoutParams(lp);

            LinearLayout wrapper = (LinearLayout) ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
            LinearLayout.MarginLayoutParams wrapperLp = (LinearLayout.MarginLayoutParams) wrapper.getLayoutParams();
            wrapperLp.topMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            wrapperLp.leftMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            wrapperLp.rightMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            wrapper.setLayoutParams(wrapperLp);

            RelativeLayout.MarginLayoutParams iconLp = (RelativeLayout.MarginLayoutParams) iv_caution.getLayoutParams();
            iconLp.bottomMargin = getSize(R.dimen.custom_dialog_user_input_icon_margin_bottom);
            iv_caution.setLayoutParams(iconLp);


            RelativeLayout.MarginLayoutParams lp2 = (RelativeLayout.MarginLayoutParams) tv_title.getLayoutParams();
            lp2.bottomMargin = getSize(R.dimen.custom_dialog_user_input_title_margin_bottom);
            tv_title.setLayoutParams(lp2);

            // Both buttons get the same horizontal and vertical padding.
            int padding = (int) getSize(R.dimen.custom_dialog_user_input_btn_padding_lr);
            int paddingTB = (int) getSize(R.dimen.custom_dialog_user_input_btn_padding_tb);

            btn_nega.setPadding(padding, paddingTB, padding, paddingTB);

            ViewGroup.MarginLayoutParams btnNegaLp = (ViewGroup.MarginLayoutParams) btn_nega.getLayoutParams();
            btnNegaLp.topMargin = getSize(R.dimen.custom_dialog_user_input_btn_margin_tb);
            btnNegaLp.bottomMargin = getSize(R.dimen.custom_dialog_user_input_btn_margin_tb);
            btn_nega.setLayoutParams(btnNegaLp);

            btn_posi.setPadding(padding, paddingTB, padding, paddingTB);

            ViewGroup.MarginLayoutParams btnPosi = (ViewGroup.MarginLayoutParams) btn_posi.getLayoutParams();
            btnPosi.topMargin = getSize(R.dimen.custom_dialog_user_input_btn_margin_tb);
            btnPosi.bottomMargin = getSize(R.dimen.custom_dialog_user_input_btn_margin_tb);
            // Only the positive button gets a right margin.
            btnPosi.rightMargin = getSize(R.dimen.custom_dialog_user_input_btn_margin_right);
            btn_posi.setLayoutParams(btnPosi);
        }

    }

    /**
     * USER_INPUT uses the built-in layout and resizeUserInput. CUSTOM needs a layout from
     * setLayoutView or a subclass and is sized by resizeCustomResizeLayout.
     */
    public enum AlertType {
        USER_INPUT,
        CUSTOM
    }

    /**
     * The callbacks receive the dialog itself so the handler can dismiss it, since a press does
     * not close it.
     */
    public interface DialogResultListener {

        void onResultPositive(CustomAlertDialog dialog);

        void onResultNegative(CustomAlertDialog dialog);


    }
}
