// Stand-in for razerdp BasePopupWindow: shows the subclass's view in an android.widget.PopupWindow with its show/exit animations.
package razerdp.basepopup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.PopupWindow;

/**
 * Only the anchored showPopupWindow(View) exists in this stub; razerdp's BasePopupWindow also has
 * showPopupWindow() and showPopupWindow(int) for showing without an anchor view.
 */
public abstract class BasePopupWindow {
    /** onBeforeDismiss may veto a dismiss by returning false; onDismiss runs once the popup is gone. */
    public abstract static class OnDismissListener implements PopupWindow.OnDismissListener {
        public boolean onBeforeDismiss() {
            return true;
        }
    }

    private final Activity context;
    private final View popupView;
    private final Window window;
    private OnDismissListener dismissListener;
    private boolean dismissWhenTouchOutside = true;
    private boolean closing;

    public BasePopupWindow(Activity context) {
        this.context = context;
        popupView = onCreatePopupView();
        window = new Window(popupView);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        View dismissView = getClickToDismissView();
        if (dismissView != null) {
            dismissView.setOnClickListener(v -> {
                if (dismissWhenTouchOutside) dismiss();
            });
        }
    }

    public abstract View onCreatePopupView();

    public abstract View initAnimaView();

    public abstract View getClickToDismissView();

    protected abstract Animation initShowAnimation();

    protected Animation initExitAnimation() {
        return null;
    }

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    public View findViewById(int id) {
        return popupView.findViewById(id);
    }

    public View getPopupWindowView() {
        return popupView;
    }

    /** false: the back key does not close the popup. */
    public void setBackPressEnable(boolean enable) {
        window.setFocusable(enable);
    }

    public void setDismissWhenTouchOutside(boolean dismiss) {
        dismissWhenTouchOutside = dismiss;
        window.setOutsideTouchable(dismiss);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
        window.setOnDismissListener(listener);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    /** Shows the popup below the anchor and plays the show animation on the anima view. */
    public void showPopupWindow(View anchor) {
        if (window.isShowing()) return;
        closing = false;
        window.showAsDropDown(anchor);
        View animaView = initAnimaView();
        Animation show = initShowAnimation();
        if (animaView != null && show != null) animaView.startAnimation(show);
    }

    /** Plays the exit animation, then closes, unless the listener's onBeforeDismiss says no. */
    public void dismiss() {
        if (!window.isShowing() || closing) return;
        if (dismissListener != null && !dismissListener.onBeforeDismiss()) return;
        View animaView = initAnimaView();
        Animation exit = initExitAnimation();
        if (animaView == null || exit == null) {
            window.close();
            return;
        }
        closing = true;
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closing = false;
                window.close();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animaView.startAnimation(exit);
    }

    /** A PopupWindow whose own dismiss (back key, outside touch) goes through BasePopupWindow.dismiss. */
    private class Window extends PopupWindow {
        Window(View content) {
            super(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public void dismiss() {
            BasePopupWindow.this.dismiss();
        }

        void close() {
            super.dismiss();
        }
    }
}
