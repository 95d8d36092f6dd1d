/*
 * Shows a bottom-anchored popup holding a grid of thirty choice buttons plus a cancel button, and
 * reports which one the user tapped. The constructor inflates the layout, copies each button's
 * text into its tag, squares each button to a ninth of the screen width and wires every button to
 * one shared click listener. That listener dispatches to the callback registered through
 * setSelectProvince. A choice button sends its tag string to onSelect, the cancel button calls
 * onCancel, and both close the popup. The callback must be set before any button is tapped,
 * because the listener calls it without a null check.
 */
package com.belrero.gstbaselib.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TableRow;

import com.belrero.gxetc.R;
import com.belrero.lib.sys.SystemUtil;

public class SelectProvincePop extends PopupWindow {
    /**
     * Must be an Activity, because init casts it to Activity to read the screen size.
     */
    Context mContext;
    /**
     * Screen size in pixels, read once in init; adjust and the popup size both depend on it, so it
     * must be set before either runs.
     */
    int screenWidth = 0, screenHeight = 0;
    /**
     * Shared by all thirty-one buttons: the cancel button is told apart by its id, and every other
     * button by the tag set in init.
     */
    private View.OnClickListener clickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked first because init gives the cancel button no tag, so reading its tag here
            // would fail.
            if (v.getId() == R.id.btnCancel) {
                // Cancel notifies the callback before dismissing.
                selectProvince.onCancel();
                dismiss();
            } else {
                // The tag holds the button's text as it was when init ran, so later text changes
                // are not what gets reported.
                String value = v.getTag().toString();
                // Dismisses before calling onSelect, so the callback runs with the popup already
                // closed.
                dismiss();
                selectProvince.onSelect(value);
            }
        }
    };

    public SelectProvincePop(Context context) {
        this.mContext = context;
        init();
    }

    private void init() {
        View detail = LayoutInflater.from(mContext).inflate(
                R.layout.pop_province_select, null, false);
        // Both reads cast the context to Activity, so building this popup with any other Context
        // throws ClassCastException.
        screenWidth = SystemUtil.getScreenWidth((Activity) mContext);
        screenHeight = SystemUtil.getScreenHeight((Activity) mContext);

        // btn1 to btn30 are the choices and btnCancel is held as btn31; each id must exist in the
        // layout or the calls below throw NullPointerException.
        Button btn1 = (Button) detail.findViewById(R.id.btn1);
        Button btn2 = (Button) detail.findViewById(R.id.btn2);
        Button btn3 = (Button) detail.findViewById(R.id.btn3);
        Button btn4 = (Button) detail.findViewById(R.id.btn4);
        Button btn5 = (Button) detail.findViewById(R.id.btn5);
        Button btn6 = (Button) detail.findViewById(R.id.btn6);
        Button btn7 = (Button) detail.findViewById(R.id.btn7);
        Button btn8 = (Button) detail.findViewById(R.id.btn8);
        Button btn9 = (Button) detail.findViewById(R.id.btn9);
        Button btn10 = (Button) detail.findViewById(R.id.btn10);
        Button btn11 = (Button) detail.findViewById(R.id.btn11);
        Button btn12 = (Button) detail.findViewById(R.id.btn12);
        Button btn13 = (Button) detail.findViewById(R.id.btn13);
        Button btn14 = (Button) detail.findViewById(R.id.btn14);
        Button btn15 = (Button) detail.findViewById(R.id.btn15);
        Button btn16 = (Button) detail.findViewById(R.id.btn16);
        Button btn17 = (Button) detail.findViewById(R.id.btn17);
        Button btn18 = (Button) detail.findViewById(R.id.btn18);
        Button btn19 = (Button) detail.findViewById(R.id.btn19);
        Button btn20 = (Button) detail.findViewById(R.id.btn20);
        Button btn21 = (Button) detail.findViewById(R.id.btn21);
        Button btn22 = (Button) detail.findViewById(R.id.btn22);
        Button btn23 = (Button) detail.findViewById(R.id.btn23);
        Button btn24 = (Button) detail.findViewById(R.id.btn24);
        Button btn25 = (Button) detail.findViewById(R.id.btn25);
        Button btn26 = (Button) detail.findViewById(R.id.btn26);
        Button btn27 = (Button) detail.findViewById(R.id.btn27);
        Button btn28 = (Button) detail.findViewById(R.id.btn28);
        Button btn29 = (Button) detail.findViewById(R.id.btn29);
        Button btn30 = (Button) detail.findViewById(R.id.btn30);
        Button btn31 = (Button) detail.findViewById(R.id.btnCancel);

        // Storing the text as the tag lets the one shared listener read the choice without knowing
        // which button was tapped.
        btn1.setTag(btn1.getText());
        btn2.setTag(btn2.getText());
        btn3.setTag(btn3.getText());
        btn4.setTag(btn4.getText());
        btn5.setTag(btn5.getText());
        btn6.setTag(btn6.getText());
        btn7.setTag(btn7.getText());
        btn8.setTag(btn8.getText());
        btn9.setTag(btn9.getText());
        btn10.setTag(btn10.getText());
        btn11.setTag(btn11.getText());
        btn12.setTag(btn12.getText());
        btn13.setTag(btn13.getText());
        btn14.setTag(btn14.getText());
        btn15.setTag(btn15.getText());
        btn16.setTag(btn16.getText());
        btn17.setTag(btn17.getText());
        btn18.setTag(btn18.getText());
        btn19.setTag(btn19.getText());
        btn20.setTag(btn20.getText());
        btn21.setTag(btn21.getText());
        btn22.setTag(btn22.getText());
        btn23.setTag(btn23.getText());
        btn24.setTag(btn24.getText());
        btn25.setTag(btn25.getText());
        btn26.setTag(btn26.getText());
        btn27.setTag(btn27.getText());
        btn28.setTag(btn28.getText());
        btn29.setTag(btn29.getText());
        btn30.setTag(btn30.getText());

        // Runs after screenWidth is set, since adjust divides it by nine.
        adjust(btn1);
        adjust(btn2);
        adjust(btn3);
        adjust(btn4);
        adjust(btn5);
        adjust(btn6);
        adjust(btn7);
        adjust(btn8);
        adjust(btn9);
        adjust(btn10);
        adjust(btn11);
        adjust(btn12);
        adjust(btn13);
        adjust(btn14);
        adjust(btn15);
        adjust(btn16);
        adjust(btn17);
        adjust(btn18);
        adjust(btn19);
        adjust(btn20);
        adjust(btn21);
        adjust(btn22);
        adjust(btn23);
        adjust(btn24);
        adjust(btn25);
        adjust(btn26);
        adjust(btn27);
        adjust(btn28);
        adjust(btn29);
        adjust(btn30);

        // btn31 gets the same listener as the choices; its id routes it to the cancel branch.
        btn1.setOnClickListener(clickListener1);
        btn2.setOnClickListener(clickListener1);
        btn3.setOnClickListener(clickListener1);
        btn4.setOnClickListener(clickListener1);
        btn5.setOnClickListener(clickListener1);
        btn6.setOnClickListener(clickListener1);
        btn7.setOnClickListener(clickListener1);
        btn8.setOnClickListener(clickListener1);
        btn9.setOnClickListener(clickListener1);
        btn10.setOnClickListener(clickListener1);
        btn11.setOnClickListener(clickListener1);
        btn12.setOnClickListener(clickListener1);
        btn13.setOnClickListener(clickListener1);
        btn14.setOnClickListener(clickListener1);
        btn15.setOnClickListener(clickListener1);
        btn16.setOnClickListener(clickListener1);
        btn17.setOnClickListener(clickListener1);
        btn18.setOnClickListener(clickListener1);
        btn19.setOnClickListener(clickListener1);
        btn20.setOnClickListener(clickListener1);
        btn21.setOnClickListener(clickListener1);
        btn22.setOnClickListener(clickListener1);
        btn23.setOnClickListener(clickListener1);
        btn24.setOnClickListener(clickListener1);
        btn25.setOnClickListener(clickListener1);
        btn26.setOnClickListener(clickListener1);
        btn27.setOnClickListener(clickListener1);
        btn28.setOnClickListener(clickListener1);
        btn29.setOnClickListener(clickListener1);
        btn30.setOnClickListener(clickListener1);
        btn31.setOnClickListener(clickListener1);

        // Full screen width by half the screen height, e.g. a 1080 by 1920 screen gives a 1080 by
        // 960 window.
        setWidth(screenWidth);
        setHeight(screenHeight / 2);
        setContentView(detail);
        setTouchable(true);
        setOutsideTouchable(false);
    }

    /**
     * Result callback; each button tap calls exactly one of these, onSelect with the tapped
     * button's text or onCancel.
     */
    public interface onSelectProvince {
        void onSelect(String province);

        void onCancel();
    }

    onSelectProvince selectProvince;

    /**
     * Replaces any earlier callback; the listener reads this field at tap time, so it can be set
     * at any point before the first tap.
     */
    public void setSelectProvince(onSelectProvince selectProvince) {
        this.selectProvince = selectProvince;
    }

    /**
     * Anchors the popup at the bottom of the window holding view, with no offset; its size was
     * fixed in init.
     */
    public void showPopWindow(View view) {
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    // Makes the button square, one ninth of the screen width
    private void adjust(Button btn) {
        // The cast requires each button's parent to be a TableRow; the params object is changed in
        // place before the content is shown, so the first layout uses it, e.g. 1080 pixels of
        // width gives a 120 by 120 button.
        TableRow.LayoutParams params = (TableRow.LayoutParams) btn.getLayoutParams();
        params.width = screenWidth / 9;
        params.height = params.width;
    }
}
