/*
 * Runs a bottom dialog where the user picks a question or suggestion category, types a message and
 * attaches up to three images, then shows the composed report in a Toast. onCreateView inflates
 * the layout, and onInitLayout wires every view, listener, density override and entry animation.
 * Ripple and plain clicks both land in onClick. Attaching opens ActivityAlbum; onActivityResult
 * resolves the picked file, checks the 5 MB total, fills a slot of mArrAtachFile and loads a
 * rounded thumbnail through Glide with CircleTransform. The text watcher drives the send-button
 * state through mIsActive, which dismissEvent also reads, and onDestroyView calls finishAct to
 * drop references and clear Glide caches.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.elvaren.base.helper.ViewRecycler;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.ui.CustomAlertDialog;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;

import java.io.File;

public class CustomSendMailDialog extends DialogFragment implements
		View.OnClickListener, RippleClickListener {

	/**
	 * Request code passed to startActivityForResult in doAttach and matched again in
	 * onActivityResult, so only the album picker's result is processed.
	 */
	public static final int CODE_REQUEST_FILE = 9102;

	//SEND MAIL TYPE
	public static final int SEND_MAIL_TYPE_QUESTION = 1;
	/**
	 * The selected type is stored in mSendMailType and printed both as a number and as a constant
	 * name in the send report.
	 */
	public static final int SEND_MAIL_TYPE_SUGGEST = 2;

	private View ly_root;

	//btn_send_mail_type1
	private int mSendMailType = SEND_MAIL_TYPE_QUESTION;
	private TextView tv_send_mail_type1;
	private TextView tv_send_mail_type2;

	//ly_send_mail_content
	private TextView tv_send_mail_content_title;
	private TextView tv_send_mail_content;

	//ly_send_mail_attach_file
	private ImageView iv_attach_1;
	private ImageView iv_attach_2;
	private ImageView iv_attach_3;
	private TextView tv_attach_1;
	private TextView tv_attach_2;
	private TextView tv_attach_3;
	private ImageView iv_attach_close_1;
	private ImageView iv_attach_close_2;
	private ImageView iv_attach_close_3;
	private TextView tv_send_mail_attach_hint;
	private LinearLayout ly_send_mail_attach_file_preview;
	/**
	 * Three attachment slots; index i belongs to thumbnail i + 1 (iv_attach_1 uses index 0). A
	 * null entry means the slot is free, and both the free-slot search and the size check rely on
	 * that.
	 */
	private Uri[] mArrAtachFile;

	//Button
	private TextView tv_dialog_posi;

	private RippleRelativeLayout btn_send_mail_type1;
	private RippleRelativeLayout btn_send_mail_type2;
	private RippleRelativeLayout btn_posi;
	/**
	 * The two shared backgrounds that toggleButtons swaps between the category buttons; finishAct
	 * nulls them on teardown.
	 */
	private Drawable mActiveBackground;
	private Drawable mDisableBackground;

	private RelativeLayout ly_dialog_root = null;
	private RelativeLayout ly_dialog = null;
	private InputMethodManager mImm;

	/**
	 * True while the message text is non-empty. It starts true so that the first
	 * activeMailSend(false) in onInitLayout gets past the change check and applies the disabled
	 * look. dismissEvent also reads it to decide whether to ask for confirmation.
	 */
	private boolean mIsActive = true;
	/**
	 * Content title plus the precondition string wrapped in a font color, built once in
	 * onInitLayout and shown while the message is empty.
	 */
	private Spanned mStrContentDisable = null;
	private String mStrContentActive = null;

	/**
	 * Applies the dialog style before the dialog is created, because onCreateDialog passes
	 * getTheme() to the Dialog.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NORMAL, R.style.CustomAlertDialog);
	}

	/**
	 * Returns the inflated layout as the dialog content, after onInitLayout has looked up and
	 * configured all its views.
	 */
	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		ly_root = inflater.inflate(R.layout.custom_dialog_send_mail, container, false);
		onInitLayout(ly_root);

		return ly_root;
	}

	/**
	 * Supplies a plain Dialog with the fragment theme, overriding the back key so it takes the
	 * same path as the cancel button.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), this.getTheme()) {
			// Routing back through dismissEvent(true) means a back press with typed text asks for
			// confirmation instead of closing at once.
			@Override
			public void onBackPressed() {
				Logger.e("onBackKeyPressed");
				dismissEvent(true);
			}
		};

		return dialog;
	}

	/**
	 * Chooses between a confirmed and a direct close. Only when needAnim is true and the message
	 * is non-empty does a CandyDialog ask first; with empty text, or on send (needAnim false),
	 * doDismiss runs immediately.
	 */
	private void dismissEvent(final boolean needAnim) {
		if (needAnim && mIsActive) {
			new CandyDialog(getContext(), getString(R.string.setting_sendmail_cancel_write_title),
					getString(R.string.setting_sendmail_cancel_write_content), new CustomAlertDialog.DialogResultListener() {
				@Override
				public void onResultPositive(final CustomAlertDialog dialog) {
					dialog.dismiss();
					doDismiss();
				}

				@Override
				public void onResultNegative(final CustomAlertDialog dialog) {
					dialog.dismiss();
				}
			}).show();
		} else {
			doDismiss();
		}
	}

	/**
	 * Starts two animations together: the root fades out and the card slides down. The fragment is
	 * only dismissed when the fade ends, so the exit animation is visible before the dialog
	 * disappears.
	 */
	private void doDismiss() {
		if (ly_dialog_root != null) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					// The outer class's super is called explicitly because inside the anonymous
					// listener a bare dismiss() would not resolve to the fragment.
					CustomSendMailDialog.super.dismiss();
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});
			ly_dialog_root.startAnimation(anim);
		}

		if (ly_dialog != null) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					// The card is hidden when its slide ends, so it does not flash back into place
					// before the fade callback dismisses the fragment.
					if (ly_dialog != null) {
						ly_dialog.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});
			ly_dialog.startAnimation(anim);
		}
	}

	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Turns the send state on or off on every edit; emptiness is judged by length only, so a
	 * message of spaces still counts as content.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				activeMailSend(false);
			} else {
				activeMailSend(true);
			}
		}
	};

	/**
	 * Changes the views only when the state actually flips, so repeated edits do not reset the
	 * title text or gravity each time. Enabled: button clickable, full alpha, plain title, text at
	 * the top. Disabled: button off, 0.4 alpha, title with the precondition, text vertically
	 * centered.
	 */
	private void activeMailSend(boolean active) {
		if (mIsActive != active) {
			if (active) {
				btn_posi.setEnabled(true);
				tv_dialog_posi.setAlpha(1F);
				tv_send_mail_content_title.setText(mStrContentActive);
				tv_send_mail_content.setGravity(Gravity.TOP | Gravity.LEFT);
			} else {
				btn_posi.setEnabled(false);
				tv_dialog_posi.setAlpha(0.4F);
				tv_send_mail_content_title.setText(mStrContentDisable);
				tv_send_mail_content.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
			mIsActive = active;
		}
	}

	/**
	 * Looks up every view from the root down, attaches listeners, sets the initial disabled and
	 * question-category state, optionally rescales dimensions, and starts the entry animations. It
	 * must run before any click or text change, because those handlers read the fields assigned
	 * here.
	 */
	protected void onInitLayout(final View view) {
		ly_dialog_root = (RelativeLayout) view.findViewById(R.id.ly_dialog_root);
		ly_dialog = (RelativeLayout) ly_dialog_root.findViewById(R.id.ly_dialog);

		mImm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

		//String saving
		mStrContentActive = getString(R.string.setting_sendmail_category_content_title);
		// The HTML is parsed once and cached, so activeMailSend can switch titles without
		// rebuilding the span.
		mStrContentDisable = Html.fromHtml(mStrContentActive + "<font color='#77cdc9'> " + getString(R.string.setting_sendmail_category_content_title_precondition) + "</font>");

		// Fixed at three slots, matching the three thumbnail views and the 1 to 3 range accepted
		// by doAttach.
		mArrAtachFile = new Uri[3];

		// Taps on the dim area around the card reach onClick, which hides the soft keyboard.
		ly_dialog_root.setOnClickListener(this);

		RelativeLayout ly_send_mail_wrapper = (RelativeLayout) ly_dialog.findViewById(R.id.ly_send_mail_wrapper);
		TextView tv_send_mail_title = (TextView) ly_send_mail_wrapper.findViewById(R.id.tv_send_mail_title);

		RelativeLayout ly_send_mail_type = (RelativeLayout) ly_send_mail_wrapper.findViewById(R.id.ly_send_mail_type);
		TextView tv_send_mail_type_title = (TextView) ly_send_mail_type.findViewById(R.id.tv_send_mail_type_title);

		btn_send_mail_type1 = (RippleRelativeLayout) ly_send_mail_type.findViewById(R.id.btn_send_mail_type1);
		btn_send_mail_type1.setOnClickRippleListener(this);
		tv_send_mail_type1 = (TextView) btn_send_mail_type1.findViewById(R.id.tv_send_mail_type1);
		btn_send_mail_type2 = (RippleRelativeLayout) ly_send_mail_type.findViewById(R.id.btn_send_mail_type2);
		btn_send_mail_type2.setOnClickRippleListener(this);
		tv_send_mail_type2 = (TextView) btn_send_mail_type2.findViewById(R.id.tv_send_mail_type2);

		RelativeLayout ly_send_mail_content = (RelativeLayout) ly_send_mail_wrapper.findViewById(R.id.ly_send_mail_content);
		tv_send_mail_content_title = (TextView) ly_send_mail_content.findViewById(R.id.tv_send_mail_content_title);
		tv_send_mail_content = (TextView) ly_send_mail_content.findViewById(R.id.tv_send_mail_content);
		tv_send_mail_content.addTextChangedListener(mTextWatcher);

		RelativeLayout ly_send_mail_attach_file = (RelativeLayout) ly_send_mail_wrapper.findViewById(R.id.ly_send_mail_attach_file);
		RelativeLayout ly_send_mail_attach_file_wrapper = (RelativeLayout) ly_send_mail_attach_file.findViewById(R.id.ly_send_mail_attach_file_wrapper);
		TextView tv_send_mail_attach_title = (TextView) ly_send_mail_attach_file_wrapper.findViewById(R.id.tv_send_mail_attach_title);
		tv_send_mail_attach_hint = (TextView) ly_send_mail_attach_file_wrapper.findViewById(R.id.tv_send_mail_attach_hint);

		RelativeLayout buttonLayout = (RelativeLayout) ly_dialog.findViewById(R.id.ly_dialog_buttons);
		//btn_nega
		RippleRelativeLayout btnLayout = (RippleRelativeLayout) buttonLayout.findViewById(R.id.btn_nega);
		btnLayout.setOnClickRippleListener(this);

		TextView negative = (TextView) btnLayout.findViewById(R.id.tv_dialog_nega);
		//btn_posi
		btn_posi = (RippleRelativeLayout) buttonLayout.findViewById(R.id.btn_posi);
		btn_posi.setOnClickRippleListener(this);

		tv_dialog_posi = (TextView) btn_posi.findViewById(R.id.tv_dialog_posi);

		mActiveBackground = getContext().getResources().getDrawable(R.drawable.round_dialog_button);
		mDisableBackground = getContext().getResources().getDrawable(R.drawable.round_dialog_button_1);

		// The drawables must be loaded before toggleButtons runs just below, or the category
		// buttons would get null backgrounds.
		activeMailSend(false);
		// Starts with the question category highlighted, matching the initial value of
		// mSendMailType.
		toggleButtons(btn_send_mail_type1, tv_send_mail_type1, btn_send_mail_type2, tv_send_mail_type2);
		ly_send_mail_attach_file.setOnClickListener(this);

		ly_send_mail_attach_file_preview = (LinearLayout) ly_send_mail_attach_file_wrapper.findViewById(R.id.ly_send_mail_attach_file_preview);
		iv_attach_1 = (ImageView) ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_1);
		iv_attach_2 = (ImageView) ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_2);
		iv_attach_3 = (ImageView) ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_3);
		iv_attach_1.setOnClickListener(this);
		iv_attach_2.setOnClickListener(this);
		iv_attach_3.setOnClickListener(this);

		tv_attach_1 = (TextView) ly_send_mail_attach_file_preview.findViewById(R.id.tv_attach_1);
		tv_attach_2 = (TextView) ly_send_mail_attach_file_preview.findViewById(R.id.tv_attach_2);
		tv_attach_3 = (TextView) ly_send_mail_attach_file_preview.findViewById(R.id.tv_attach_3);

		iv_attach_close_1 = (ImageView) ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_close_1);
		iv_attach_close_2 = (ImageView) ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_close_2);
		iv_attach_close_3 = (ImageView) ly_send_mail_attach_file_preview.findViewById(R.id.iv_attach_close_3);
		iv_attach_close_1.setOnClickListener(this);
		iv_attach_close_2.setOnClickListener(this);
		iv_attach_close_3.setOnClickListener(this);

		// Shrinks the three close icons to 80% once, at setup; layout margins set below do not
		// change this scale.
		iv_attach_close_1.setScaleX(0.8F);
		iv_attach_close_1.setScaleY(0.8F);
		iv_attach_close_2.setScaleX(0.8F);
		iv_attach_close_2.setScaleY(0.8F);
		iv_attach_close_3.setScaleX(0.8F);
		iv_attach_close_3.setScaleY(0.8F);

		//setDimens
		DensityHelper densityHelper = DensityHelper.getInstance(getContext());
		// Only when DensityHelper reports that adjustment is needed are the margins, paddings and
		// text sizes below overwritten from dimen resources; otherwise the values from the layout
		// XML stay as they are.
		if (densityHelper.needsAdjust()) {
			//DIALOG
			int spaceLeftRight = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_dialog_margin_lr);

			RelativeLayout.LayoutParams paramsDialog = (RelativeLayout.LayoutParams) ly_dialog.getLayoutParams();
			paramsDialog.bottomMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_dialog_margin_bottom);
			paramsDialog.leftMargin = spaceLeftRight;
			paramsDialog.rightMargin = spaceLeftRight;

			ly_dialog.setLayoutParams(paramsDialog);

			int padding = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_dialog_wrapper_padding);
			// Top, left and right padding come from the dimen, while the bottom value is taken
			// from the wrapper's current getBottom().
			ly_send_mail_wrapper.setPadding(padding, padding, padding, ly_send_mail_wrapper.getBottom());

			RelativeLayout.LayoutParams paramTitle = (RelativeLayout.LayoutParams) tv_send_mail_title.getLayoutParams();
			paramTitle.bottomMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_title_margin_bottom);
			tv_send_mail_title.setLayoutParams(paramTitle);
			densityHelper.setTextSize(tv_send_mail_title, R.dimen.main_page_setting_sendmail_title_text_size);

			RelativeLayout.LayoutParams paramCategoryTitle = (RelativeLayout.LayoutParams) tv_send_mail_type_title.getLayoutParams();
			paramCategoryTitle.leftMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_category_title_margin_left);
			paramCategoryTitle.topMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_category_title_margin_top);
			tv_send_mail_type_title.setLayoutParams(paramCategoryTitle);
			densityHelper.setTextSize(tv_send_mail_type_title, R.dimen.main_page_setting_sendmail_category_title_text_size);

			int paddingMailTypeBtn = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_type_category_btn_padding_lr);
			int tbMailTypeBtn = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_type_category_btn_margin_tb);
			btn_send_mail_type1.setPadding(paddingMailTypeBtn, btn_send_mail_type1.getPaddingTop(), paddingMailTypeBtn, btn_send_mail_type1.getPaddingBottom());
			RelativeLayout.LayoutParams paramMailTypeBtn = (RelativeLayout.LayoutParams) btn_send_mail_type1.getLayoutParams();
			paramMailTypeBtn.bottomMargin = tbMailTypeBtn;
			paramMailTypeBtn.rightMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_type_category_btn_margin_right);
			paramMailTypeBtn.topMargin = tbMailTypeBtn;
			btn_send_mail_type1.setLayoutParams(paramMailTypeBtn);

			btn_send_mail_type2.setPadding(paddingMailTypeBtn, btn_send_mail_type2.getPaddingTop(), paddingMailTypeBtn, btn_send_mail_type2.getPaddingBottom());
			paramMailTypeBtn = (RelativeLayout.LayoutParams) btn_send_mail_type2.getLayoutParams();
			paramMailTypeBtn.bottomMargin = tbMailTypeBtn;
			paramMailTypeBtn.topMargin = tbMailTypeBtn;
			btn_send_mail_type2.setLayoutParams(paramMailTypeBtn);

			int tbPaddingTypeBtn = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_type_category_text_padding_tb);
			tv_send_mail_type1.setPadding(tv_send_mail_type1.getPaddingLeft(), tbPaddingTypeBtn, tv_send_mail_type1.getPaddingRight(), tbPaddingTypeBtn);
			tv_send_mail_type2.setPadding(tv_send_mail_type2.getPaddingLeft(), tbPaddingTypeBtn, tv_send_mail_type2.getPaddingRight(), tbPaddingTypeBtn);

			densityHelper.setTextSize(tv_send_mail_type1, R.dimen.main_page_setting_sendmail_type_category_text_size);
			densityHelper.setTextSize(tv_send_mail_type2, R.dimen.main_page_setting_sendmail_type_category_text_size);

			RelativeLayout.LayoutParams paramContentCategoryTitle = (RelativeLayout.LayoutParams) tv_send_mail_content_title.getLayoutParams();
			paramContentCategoryTitle.leftMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_category_title_margin_left);
			paramContentCategoryTitle.topMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_category_title_margin_top);
			tv_send_mail_content_title.setLayoutParams(paramContentCategoryTitle);
			densityHelper.setTextSize(tv_send_mail_content_title, R.dimen.main_page_setting_sendmail_category_title_text_size);

			RelativeLayout.LayoutParams paramContentEditTitle = (RelativeLayout.LayoutParams) tv_send_mail_content.getLayoutParams();
			paramContentEditTitle.leftMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_category_title_margin_left);
			tv_send_mail_content.setLayoutParams(paramContentEditTitle);
			densityHelper.setTextSize(tv_send_mail_content, R.dimen.main_page_setting_sendmail_category_title_text_size);

			RelativeLayout.LayoutParams paramAttachCategoryTitle = (RelativeLayout.LayoutParams) tv_send_mail_attach_title.getLayoutParams();
			paramAttachCategoryTitle.leftMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_category_title_margin_left);
			paramAttachCategoryTitle.topMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_category_title_margin_top);
			tv_send_mail_attach_title.setLayoutParams(paramAttachCategoryTitle);
			densityHelper.setTextSize(tv_send_mail_attach_title, R.dimen.main_page_setting_sendmail_category_title_text_size);

			int paddingLeft = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_attach_file_padding_lr);
			ly_send_mail_attach_file_preview.setPadding(paddingLeft, ly_send_mail_attach_file_preview.getPaddingTop(), paddingLeft, ly_send_mail_attach_file_preview.getPaddingBottom());

			int marginImageRight = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_attach_file_margin_right);

			// Each of the three thumbnail containers sits in a LinearLayout, so its params are
			// cast to LinearLayout.LayoutParams rather than RelativeLayout ones.
			RelativeLayout relativeLayout = (RelativeLayout) ly_send_mail_attach_file_preview.findViewById(R.id.ly_attach_1);
			LinearLayout.LayoutParams paramAttachImg = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
			paramAttachImg.rightMargin = marginImageRight;
			relativeLayout.setLayoutParams(paramAttachImg);

			relativeLayout = (RelativeLayout) ly_send_mail_attach_file_preview.findViewById(R.id.ly_attach_2);
			paramAttachImg = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
			paramAttachImg.rightMargin = marginImageRight;
			relativeLayout.setLayoutParams(paramAttachImg);

			relativeLayout = (RelativeLayout) ly_send_mail_attach_file_preview.findViewById(R.id.ly_attach_3);
			paramAttachImg = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
			paramAttachImg.rightMargin = marginImageRight;
			relativeLayout.setLayoutParams(paramAttachImg);

			int closeMarginLT = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_attach_file_close_margin_lt);
			RelativeLayout.LayoutParams paramClose = (RelativeLayout.LayoutParams) iv_attach_close_1.getLayoutParams();
			paramClose.leftMargin = closeMarginLT;
			paramClose.topMargin = closeMarginLT;
			iv_attach_close_1.setLayoutParams(paramClose);

			paramClose = (RelativeLayout.LayoutParams) iv_attach_close_2.getLayoutParams();
			paramClose.leftMargin = closeMarginLT;
			paramClose.topMargin = closeMarginLT;
			iv_attach_close_2.setLayoutParams(paramClose);

			paramClose = (RelativeLayout.LayoutParams) iv_attach_close_3.getLayoutParams();
			paramClose.leftMargin = closeMarginLT;
			paramClose.topMargin = closeMarginLT;
			iv_attach_close_3.setLayoutParams(paramClose);

			densityHelper.setTextSize(tv_attach_1, R.dimen.main_page_setting_sendmail_attach_file_hint_font_size);
			densityHelper.setTextSize(tv_attach_2, R.dimen.main_page_setting_sendmail_attach_file_hint_font_size);
			densityHelper.setTextSize(tv_attach_3, R.dimen.main_page_setting_sendmail_attach_file_hint_font_size);

			int marginTitle = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_attach_file_no_has_file_margin_lt);
			RelativeLayout.LayoutParams paramFileHint = (RelativeLayout.LayoutParams) tv_send_mail_attach_hint.getLayoutParams();
			paramFileHint.leftMargin = marginTitle;
			paramFileHint.topMargin = marginTitle;
			tv_send_mail_attach_hint.setLayoutParams(paramFileHint);
			densityHelper.setTextSize(tv_send_mail_attach_hint, R.dimen.main_page_setting_sendmail_content_category_text_size);

			//BUTTONS
			int marginTB = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_dialog_btn_margin_tb);
			int paddingTB = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_dialog_btn_padding_tb);
			int paddingLR = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_dialog_btn_padding_lr);

			RelativeLayout.LayoutParams paramNegaBtn = (RelativeLayout.LayoutParams) btnLayout.getLayoutParams();
			paramNegaBtn.bottomMargin = marginTB;
			paramNegaBtn.topMargin = marginTB;
			btnLayout.setLayoutParams(paramNegaBtn);

			btnLayout.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
			densityHelper.setTextSize(negative, R.dimen.main_page_setting_sendmail_dialog_btn_font_size);

			RelativeLayout.LayoutParams paramPosiBtn = (RelativeLayout.LayoutParams) btn_posi.getLayoutParams();
			paramPosiBtn.bottomMargin = marginTB;
			paramPosiBtn.rightMargin = (int) densityHelper.getDimension(R.dimen.main_page_setting_sendmail_dialog_btn_space);
			paramPosiBtn.topMargin = marginTB;
			btn_posi.setLayoutParams(paramPosiBtn);

			btn_posi.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
			densityHelper.setTextSize(tv_dialog_posi, R.dimen.main_page_setting_sendmail_dialog_btn_font_size);
		}

		// The root fades in while the card slides up; doDismiss later plays the reverse pair.
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		ly_dialog_root.startAnimation(animation);

		animation = AnimationUtils.loadAnimation(getContext(), R.anim.content_noti_dialog_slide_up);
		ly_dialog.startAnimation(animation);

		// Thumbnail heights can only be set once their widths are known after layout, so each view
		// gets a one-time layout listener.
		setViewHeight(iv_attach_1);
		setViewHeight(iv_attach_2);
		setViewHeight(iv_attach_3);
	}

	/**
	 * After the first global layout, sets the view's height equal to its measured width, so a
	 * thumbnail 96 px wide becomes 96 by 96.
	 */
	private void setViewHeight(final View view) {
		if (view != null) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// removeOnGlobalLayoutListener only exists from JELLY_BEAN onward, so the
					// listener removes itself only on those versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					// make the preview square
					view.getLayoutParams().height = view.getWidth();
					view.requestLayout();

					// Only the first thumbnail triggers the reset, and it hides the preview row
					// and shows the hint after that thumbnail has been laid out with its square
					// size.
					if (view == iv_attach_1) {
						toggleAttachFile(false);
					}
				}
			});
		}
	}

	/**
	 * Gives the chosen category button the active background and white text, and the other one the
	 * disable background and grey text. The caller passes the pair in the order of the new
	 * selection.
	 */
	private void toggleButtons(@NonNull RippleRelativeLayout activeBtn, @NonNull TextView activeTv,
			@NonNull RippleRelativeLayout disableBtn, @NonNull TextView disableTv) {
		// setBackground needs JELLY_BEAN, so older versions fall back to setBackgroundDrawable
		// with the same drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			activeBtn.setBackground(mActiveBackground);
		} else {
			activeBtn.setBackgroundDrawable(mActiveBackground);
		}
		activeTv.setTextColor(Color.WHITE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			disableBtn.setBackground(mDisableBackground);
		} else {
			disableBtn.setBackgroundDrawable(mDisableBackground);
		}
		disableTv.setTextColor(0xFFB6B6B6);
	}

	/**
	 * Ripple buttons forward here, so ripple and plain click listeners share the single switch in
	 * onClick.
	 */
	@Override
	public void onClickRipple(View v) {
		onClick(v);
	}

	/**
	 * Dispatches on view id. Attachment thumbnails call doAttach with their 1-based slot, close
	 * icons clear their slot and preview, and the category buttons update mSendMailType together
	 * with the highlighting.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// A tap outside the card only hides the keyboard and does not close the dialog.
				case R.id.ly_dialog_root:
					if (mImm != null && tv_send_mail_content != null) {
						mImm.hideSoftInputFromWindow(tv_send_mail_content.getWindowToken(), 0);
					}
					break;

				// Builds a report of type, message, the three slot URIs (an empty slot prints as
				// null) and device model, version name, brand and SDK level, and shows it in a
				// long Toast.
				case R.id.btn_posi:
					String versionName = null;
					try {
						versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						// When the package lookup fails, the exception text takes the place of the
						// version name, so the report is still built.
						versionName = "versionNameException : " + e.toString();
						e.printStackTrace();
					}

					StringBuilder text = new StringBuilder();
					text.append("Type : ").append(mSendMailType).append("(").append(mSendMailType == SEND_MAIL_TYPE_QUESTION ? "SEND_MAIL_TYPE_QUESTION" : "SEND_MAIL_TYPE_SUGGEST").append(")");
					text.append("\nContent : ").append(tv_send_mail_content.getEditableText().toString());
					text.append("\nAttach1 : ").append(mArrAtachFile[0]);
					text.append("\nAttach2 : ").append(mArrAtachFile[1]);
					text.append("\nAttach3 : ").append(mArrAtachFile[2]);
					text.append("\n[").append(android.os.Build.MODEL).append(" / ").append(versionName).append(android.os.Build.BRAND).append(" / ").append(android.os.Build.VERSION.SDK_INT).append(" / Android] \n");

					Toast.makeText(getContext(), text.toString(), Toast.LENGTH_LONG).show();

					// Passing false skips the confirmation prompt, because the draft has just been
					// reported.
					dismissEvent(false);
					break;

				case R.id.btn_nega:
					dismissEvent(true);
					break;

				case R.id.btn_send_mail_type1:
					mSendMailType = SEND_MAIL_TYPE_QUESTION;
					toggleButtons(btn_send_mail_type1, tv_send_mail_type1, btn_send_mail_type2, tv_send_mail_type2);
					break;

				case R.id.btn_send_mail_type2:
					mSendMailType = SEND_MAIL_TYPE_SUGGEST;
					toggleButtons(btn_send_mail_type2, tv_send_mail_type2, btn_send_mail_type1, tv_send_mail_type1);
					break;

				// Tapping the attachment area passes -1, which lets onActivityResult pick the
				// first free slot.
				case R.id.ly_send_mail_attach_file:
					doAttach(-1);
					break;

				case R.id.iv_attach_1:
					doAttach(1);
					break;

				case R.id.iv_attach_close_1:
					// The slot is nulled before removeImage, because removeImage recounts the
					// slots to decide whether the preview row stays visible.
					mArrAtachFile[0] = null;
					removeImage(iv_attach_1, iv_attach_close_1, tv_attach_1);
					break;

				case R.id.iv_attach_2:
					doAttach(2);
					break;

				case R.id.iv_attach_close_2:
					mArrAtachFile[1] = null;
					removeImage(iv_attach_2, iv_attach_close_2, tv_attach_2);
					break;

				case R.id.iv_attach_3:
					doAttach(3);
					break;

				case R.id.iv_attach_close_3:
					mArrAtachFile[2] = null;
					removeImage(iv_attach_3, iv_attach_close_3, tv_attach_3);
					break;
			}
		}
	}

	/**
	 * Drops references held by the fragment, recycles the thumbnails and root through
	 * ViewRecycler, detaches the text watcher, clears Glide caches and empties the slots. It runs
	 * from onDestroyView before the views are released.
	 */
	private void finishAct() {
		if (mImm != null) {
			mImm = null;
		}

		if (mActiveBackground != null) {
			mActiveBackground = null;
		}

		if (mDisableBackground != null) {
			mDisableBackground = null;
		}

		ViewRecycler.recycle(iv_attach_1);
		ViewRecycler.recycle(iv_attach_2);
		ViewRecycler.recycle(iv_attach_3);

		if (mStrContentDisable != null) {
			mStrContentDisable = null;
		}

		// The watcher is removed before both references are nulled; since the field is then null,
		// this block is skipped on any later call.
		if (tv_send_mail_content != null) {
			tv_send_mail_content.removeTextChangedListener(mTextWatcher);
			mTextWatcher = null;
			tv_send_mail_content = null;
		}

		ViewRecycler.recycle(ly_root);

		// Glide's memory cache is cleared through a posted Runnable on the main thread, while its
		// disk cache is cleared on a new background thread, because Glide requires disk clearing
		// off the main thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Glide.get(getContext()).clearMemory();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				Glide.get(getContext()).clearDiskCache();
			}
		}).start();

		for (int i = 0; i < mArrAtachFile.length; i++) {
			mArrAtachFile[i] = null;
		}

		Runtime.getRuntime().gc();
	}

	/**
	 * Cleanup runs before super.onDestroyView so the views and listeners are still attached while
	 * finishAct reads them.
	 */
	@Override
	public void onDestroyView() {
		Logger.d("HJ", "onDestroyView");
		finishAct();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Logger.d("HJ", "onDetach");
		super.onDetach();
	}

	/**
	 * 1-based target slot for the next picked image, or -1 for the first free slot. doAttach sets
	 * it and onActivityResult reads it.
	 */
	private int mLastImageView = -1;

	/**
	 * Any id outside 1 to 3 becomes -1, so the attachment area and unexpected values both mean the
	 * first free slot.
	 */
	private void doAttach(final int id) {
		if (1 <= id && id <= 3) {
			mLastImageView = id;
		} else {
			mLastImageView = -1;
		}

		Intent intent = new Intent(getContext(), ActivityAlbum.class);
		// The extra asks ActivityAlbum to return an image; the fragment's own
		// startActivityForResult routes the result back to onActivityResult here.
		intent.putExtra("isImageGetIntent", true);
		startActivityForResult(intent, CODE_REQUEST_FILE);
	}

	/**
	 * Shows either the hint or the preview row, never both. A null argument derives the state from
	 * the slots (any non-null entry means attached); true or false forces it, as setViewHeight and
	 * onActivityResult do.
	 */
	private void toggleAttachFile(@Nullable Boolean isImage) {
		boolean isAttach = false;
		if (isImage == null) {
			for (int i = 0; i < mArrAtachFile.length; i++) {
				if (mArrAtachFile[i] != null) {
					isAttach = true;
					break;
				}
			}
		} else {
			isAttach = isImage;
		}

		if (tv_send_mail_attach_hint != null) {
			tv_send_mail_attach_hint.setVisibility(isAttach ? View.GONE : View.VISIBLE);
		}

		if (ly_send_mail_attach_file_preview != null) {
			ly_send_mail_attach_file_preview.setVisibility(isAttach ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles a picked image: turns the returned content URI into a file URI, picks the target
	 * slot, rejects the pick if all three files together would exceed 5 MB, then loads the
	 * thumbnail and stores the URI.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CODE_REQUEST_FILE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();

				Cursor c = null;
				File file = null;
				try {
					// Reads the "_data" column of the first row to get a file path, and the URI is
					// replaced with a file URI so that File(uri.getPath()) works later in the size
					// check. Any failure in this block closes the cursor and returns, so the pick
					// is ignored.
					c = (getContext().getContentResolver()).query(uri, null, null, null, null);
					c.moveToNext();
					file = new File(c.getString(c.getColumnIndex("_data")));
					uri = Uri.fromFile(file);

					c.close();
				} catch (Exception e) {
					if (c != null) {
						c.close();
					}
					return;
				}

				//RESET SAVE POSITION
				if (mLastImageView == -1) {
					// Finds the lowest empty slot. With slots [uri, null, uri] the loop stops at i
					// = 1 and the target becomes 2.
					for (int i = 0; i < mArrAtachFile.length; i++) {
						if (mArrAtachFile[i] == null) {
							mLastImageView = i + 1;
							break;
						}
					}

					if (mLastImageView == -1) {
						// 데이터 첨부 모두 한 경우
						return;
					}
				}

				//until 5MB
				long totalSize = 0;
				// Adds up the byte sizes, using the new file for the target slot (replacing what
				// that slot held) and the stored files for the others. Three 2 MB files give 6 MB,
				// so the pick is rejected; exactly 5,242,880 bytes is 5.0 MB, which is not above
				// 5, so it is accepted.
				File tmpFile = null;
				for (int i = 0; i < mArrAtachFile.length; i++) {
					if (mLastImageView - 1 == i) {
						tmpFile = file;
					} else {
						if (mArrAtachFile[i] != null) {
							tmpFile = new File(mArrAtachFile[i].getPath());
						} else {
							tmpFile = null;
						}
					}

					if (tmpFile != null) {
						totalSize += tmpFile.length();
					}
				}

				Logger.d("HJ", " ** totalSize : " + totalSize + " / is " + (totalSize / 1024F / 1024F) + "MB");

				// An oversized pick returns silently, and the slot and preview are left unchanged.
				if ((totalSize / 1024F / 1024F) > 5F) {
					return;
				}

				switch (mLastImageView) {
					case 1:
						intoImage(iv_attach_1, uri, iv_attach_close_1, tv_attach_1);
						break;

					case 2:
						intoImage(iv_attach_2, uri, iv_attach_close_2, tv_attach_2);
						break;

					case 3:
						intoImage(iv_attach_3, uri, iv_attach_close_3, tv_attach_3);
						break;
				}
				// The URI is stored only after the size check passes, so a rejected pick never
				// enters the slots or the total.
				mArrAtachFile[mLastImageView - 1] = uri;
				toggleAttachFile(true);

				Logger.d("HJ", "uri : " + uri + " / " + uri.toString() + " / size : " + file.length() + "Byte");
			}
		}
	}

	/**
	 * Clears one thumbnail, hides its close icon and shows its label again, then recounts the
	 * slots. Removing the last attachment therefore brings the hint back.
	 */
	private void removeImage(@NonNull ImageView preview, @NonNull ImageView close, @NonNull TextView title) {
		if (preview != null) {
			preview.setImageDrawable(null);
		}

		if (close != null) {
			close.setVisibility(View.GONE);
		}

		if (title != null) {
			title.setVisibility(View.VISIBLE);
		}

		toggleAttachFile(null);
	}

	/**
	 * Loads the image into the thumbnail with a transparent placeholder and rounded corners of 5,
	 * converted by DensityHelper.toPixel, then shows the close icon and hides the label. The
	 * caller stores the URI itself.
	 */
	private void intoImage(@NonNull ImageView preview, @NonNull Uri uri, @NonNull ImageView close, @NonNull TextView title) {
		if (uri != null && preview != null) {
			Glide.with(getContext()).load(uri).placeholder(R.drawable.transparent).transform(new CircleTransform(getContext(), 5F)).into(preview);
		}

		if (close != null) {
			close.setVisibility(View.VISIBLE);
		}

		if (title != null) {
			title.setVisibility(View.GONE);
		}
	}

	/**
	 * Glide transformation that crops the centre of the bitmap to the output size and draws it as
	 * a rectangle with rounded corners of radius mRoundPx.
	 */
	public static class CircleTransform extends BitmapTransformation {

		/**
		 * Corner radius in pixels, used for both x and y in drawRoundRect.
		 */
		private float mRoundPx;

		/**
		 * Without an explicit radius, a radius of 3.25 is converted with toScaledPixel.
		 */
		public CircleTransform(Context context) {
			super(context);
			DensityHelper densityHelper = DensityHelper.getInstance(context);
			mRoundPx = densityHelper.toScaledPixel(3.25F);
		}

		/**
		 * The given radius is converted with DensityHelper.toPixel.
		 */
		public CircleTransform(Context context, float roundPx) {
			super(context);
			mRoundPx = DensityHelper.getInstance(context).toPixel(roundPx);
		}

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			return circleCrop(pool, toTransform, outWidth, outHeight);
		}

		/**
		 * Takes the centred part of the source at most outWidth by outHeight in size and paints it
		 * with a clamped shader into an output bitmap of exactly that size, reusing one from the
		 * pool when available.
		 */
		private Bitmap circleCrop(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
			if (source == null) return null;

			final RectF rectF = new RectF(0F, 0F, outWidth, outHeight);

			// For a 400x300 source and 200x200 output, the crop starts at (100, 50) and is
			// 200x200. For a 150x300 source it starts at (0, 50) and is 150x200, because a smaller
			// side is kept whole.
			Bitmap squared = Bitmap.createBitmap(source, source.getWidth() < outWidth ? 0 : (source.getWidth() - outWidth) / 2, source.getHeight() < outHeight ? 0 : (source.getHeight() - outHeight) / 2, Math.min(source.getWidth(), outWidth), Math.min(source.getHeight(), outHeight));
			Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
			if (result == null) {
				result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			// CLAMP stretches the edge pixels into any area the crop does not cover, such as the
			// 50 px strip left by a 150 px wide crop in a 200 px output.
			paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
			paint.setAntiAlias(true);
			canvas.drawRoundRect(rectF, mRoundPx, mRoundPx, paint);

			// The crop is recycled only when createBitmap made a new bitmap; when it returned the
			// source itself, that bitmap still belongs to Glide.
			if (squared != source && !squared.isRecycled()) {
				squared.recycle();
				squared = null;
			}

			return result;
		}

		/**
		 * Cache key for this transformation; it is the class name, so it does not include the
		 * radius.
		 */
		@Override
		public String getId() {
			return getClass().getName();
		}
	}
}
