package com.elvaren.base.ui.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A sheet that slides up from the bottom. The sheet is the view added to this layout (a fragment
 * committed into it): it first peeks at getPeekSheetTranslation() pixels, can be expanded to the
 * full height and is dismissed back down. The translation is the visible height of the sheet.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN, PREPARING, PEEKED, EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    public interface OnSheetTranslationChangeListener {
        void onSheetTranslationChanged(float translation);
    }

    private State state = State.HIDDEN;
    private float peekSheetTranslation;
    private float sheetTranslation;
    private boolean dispatchBackKey;
    private ValueAnimator animator;
    private View sheetView;
    private final ArrayList<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private OnSheetTranslationChangeListener translationListener;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A view added while the sheet is hidden becomes the sheet and peeks in. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        sheetView = child;
        if (state == State.HIDDEN) {
            setSheetTranslation(0);
            setState(State.PREPARING);
            animateTo(peekSheetTranslation, State.PEEKED);
        } else {
            setSheetTranslation(sheetTranslation);
        }
    }

    public void expandSheet() {
        animateTo(getHeight() > 0 ? getHeight() : peekSheetTranslation, State.EXPANDED);
    }

    public void dismissSheet() {
        if (state != State.HIDDEN) {
            animateTo(0, State.HIDDEN);
        }
    }

    public State getState() {
        return state;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void setOnTranslationChangeListener(OnSheetTranslationChangeListener listener) {
        translationListener = listener;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation;
    }

    /** When set, the back key dismisses a showing sheet. */
    public void setIsDispatchBackKey(boolean dispatchBackKey) {
        this.dispatchBackKey = dispatchBackKey;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (dispatchBackKey && event.getKeyCode() == KeyEvent.KEYCODE_BACK && state != State.HIDDEN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismissSheet();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void animateTo(float target, final State endState) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    animator = null;
                    setState(endState);
                }
            }
        });
        animator.start();
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView != null) {
            sheetView.setTranslationY(getHeight() - translation);
            sheetView.setVisibility(translation > 0 ? VISIBLE : INVISIBLE);
        }
        if (translationListener != null) {
            translationListener.onSheetTranslationChanged(translation);
        }
    }

    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners)) {
                listener.onSheetStateChanged(newState);
            }
        }
    }
}
