/*
 * Draws its content shifted right by half the free width while it is empty and unfocused, and
 * redraws on each focus change so the shift appears and goes. Enter key presses and the IME search
 * action both end in search, which hides the keyboard and then calls the listener.
 */
package com.belrero.gxetc.searchbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 搜索框：空且没有焦点时，左侧的搜索图标和提示文字居中显示；按软键盘的搜索键或回车时收起键盘并回调
 * onSearchClick。图标用 android:drawableLeft 给出。
 */
public class IconCenterEditText extends EditText implements View.OnKeyListener, TextView.OnEditorActionListener {

    public interface OnSearchClickListener {
        void onSearchClick(View view);
    }

    private OnSearchClickListener listener;

    /**
     * Single line plus the search IME action gives the keyboard a search key; the view listens to
     * its own keys and editor actions.
     */
    public IconCenterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setOnKeyListener(this);
        setOnEditorActionListener(this);
    }

    public void setOnSearchClickListener(OnSearchClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasFocus() && TextUtils.isEmpty(getText())) {
            // 图标+提示文字的宽度，整体平移到中间
            Drawable left = getCompoundDrawables()[0];
            float contentWidth = getPaint().measureText(getHint() == null ? "" : getHint().toString());
            if (left != null) {
                contentWidth += left.getIntrinsicWidth() + getCompoundDrawablePadding();
            }
            // Example: width 600, padding 20 on each side, hint 200 wide, icon 40 wide, drawable
            // padding 10: content 250, space 310, shift 155.
            float space = getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth;
            canvas.save();
            // Content wider than the field gives negative space and is drawn without a shift.
            canvas.translate(Math.max(0, space / 2), 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The centering test reads hasFocus, so a redraw is needed whenever focus changes.
        invalidate();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is consumed on both down and up so no newline is typed; search runs on up only,
        // once per press.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                search();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search();
            return true;
        }
        return false;
    }

    private void search() {
        // The keyboard is hidden even when no listener is set.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        if (listener != null) {
            listener.onSearchClick(this);
        }
    }
}
