/*
 * Shows a bottom-anchored popup with year, month and day wheels that start at today, and writes
 * the confirmed date to the TextView or EditText given to the constructor and to an optional
 * DateInterface callback. init builds the label arrays and wheel adapters once, and a shared
 * scroll listener pulls the day back into range for the chosen month whenever a wheel stops. On
 * confirm, the three wheel labels are joined, parsed and reformatted; a date after today is
 * refused with a toast, and the text is shortened when a hide flag is set. The hide flags and
 * title setters must be called before showPopView, which applies the flags and shows the window.
 */
package com.belrero.gstbaselib.widget.dateselect;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.lib.data.DateTimeUtil;
import com.belrero.lib.string.StringUtils;
import com.belrero.lib.sys.SystemUtil;

import java.util.Date;

@SuppressWarnings("ALL")
public class SelectDatePopView extends PopupWindow {
    Button btncancel, btnconfirm;
    TextView tvTitle;
    WheelView wheelyear, wheelmonth, wheelday;
    View detail;
    String[] years, months, days;
    /**
     * Empty until confirm is first tapped; after that it holds the text built in onClick.
     */
    String result = "";
    Context mContext;
    EditText edittext;
    TextView textview;
    int screenWidth = 0, screenHeight = 0;
    String selectYear = "", selctMonth = "", selectDay = "";
    /**
     * Today's year, month and day, parsed once in init; year anchors the year wheel, where index
     * 50 is the current year.
     */
    int year, month, day;
    /**
     * Checked in the order day, month, year in both showPopView and onClick, so when more than one
     * is set only the first takes effect.
     */
    boolean isHideDay = false, isHideYear = false, isHideMonth = false;

    private OnWheelScrollListener wheelListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        // Clamps the selected day to the number of days in the selected month
        @Override
        public void onScrollingFinished(WheelView wheel) {
            int currentday = wheelday.getCurrentItem();
            int curYear = wheelyear.getCurrentItem();
            int curMonth = wheelmonth.getCurrentItem();
            // Turns the wheel index into a year: index 50 is the current year, so index 47 is
            // three years earlier.
            curYear = year + (curYear - 50);
            // The month index is zero-based, hence + 1; the day wheel always has 31 entries, so
            // this count is the real limit.
            int courterDay = DateTimeUtil.GetDaysInMonth(curYear, curMonth + 1);
            // Compares the one-based day with the month length, e.g. day index 30 (the 31st) in a
            // 30-day month moves the wheel to index 29.
            if (currentday + 1 > courterDay) {
                wheelday.setCurrentItem(courterDay - 1);
            }
        }
    };
    /**
     * Shared by cancel and confirm; any click other than confirm just dismisses.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnconfirm) {
                // Joins the three labels, e.g. the year label, "3月" and "5日", into the pattern
                // parsed on the next line; a hidden wheel still contributes its current label.
                result = years[wheelyear.getCurrentItem()]
                        + months[wheelmonth.getCurrentItem()]
                        + days[wheelday.getCurrentItem()];
                result = DateTimeUtil.getFommateDate(result, "yyyy年MM月dd日", "yyyy-MM-dd");
                // Kept unshortened so the later future-date check always compares a full date,
                // even when result is cut to fewer fields.
                String fullDate = result;
                // With the day hidden, the month is compared with the current month first; a later
                // month shows a toast and closes without writing anything.
                if (isHideDay) {
                    result = DateTimeUtil.getFommateDate(result, "yyyy-MM-dd", "yyyy-MM");
                    Date date = DateTimeUtil.strToDate(result, "yyyy-MM");
                    Date curDate = DateTimeUtil.strToDate(DateTimeUtil.getCurrTime("yyyy-MM"), "yyyy-MM");
                    if (DateTimeUtil.compareDate(date, curDate) > 0) {
                        DialogHelper.showTost(mContext, "选择月份不能大于当前月份");
                        hidePopView();
                        return;
                    }
                } else if (isHideMonth) {
                    result = DateTimeUtil.getFommateDate(result, "yyyy-MM-dd", "yyyy-dd");
                } else if (isHideYear) {
                    result = DateTimeUtil.getFommateDate(result, "yyyy-MM-dd", "MM-dd");
                }
                // This check runs in every mode, including the hidden-day one, and uses the full
                // date kept in fullDate.
                Date curDate = DateTimeUtil.strToDate(DateTimeUtil.getCurrTime("yyyy-MM-dd"), "yyyy-MM-dd");

                Date date = DateTimeUtil.strToDate(fullDate, "yyyy-MM-dd");
                // A value above zero is treated as a date after today, as the toast shows; the
                // popup then closes with nothing written or reported.
                if (DateTimeUtil.compareDate(date, curDate) > 0) {
                    DialogHelper.showTost(mContext, "选择日期不能大于当前日期");
                    hidePopView();
                    return;
                }
                // The TextView takes priority when both are set, though each constructor sets only
                // one of them.
                if (textview != null) {
                    textview.setText(result);
                } else if (edittext != null) {
                    edittext.setText(result);
                }
                // The callback gets the same shortened string that was written to the view.
                if (dateInterface != null) {
                    dateInterface.setDate(result);

                }
                hidePopView();
            } else {
                hidePopView();
            }
        }
    };

    public SelectDatePopView(Context context, EditText edit) {
        this.mContext = context;
        this.edittext = edit;
        init();
    }

    public SelectDatePopView(Context context, TextView textview) {
        this.mContext = context;
        this.textview = textview;
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // Inflated once and reused by every showPopView call.
        detail = LayoutInflater.from(mContext).inflate(R.layout.pop_date_select, null, false);
        tvTitle = (TextView) detail.findViewById(R.id.tvtitle);
        btncancel = (Button) detail.findViewById(R.id.btncancel);
        btnconfirm = (Button) detail.findViewById(R.id.btnconfirm);
        wheelyear = (WheelView) detail.findViewById(R.id.wheelyear);
        wheelmonth = (WheelView) detail.findViewById(R.id.wheelmonth);
        wheelday = (WheelView) detail.findViewById(R.id.wheelday);
        tvTitle.setText("日期选择");

        // Casts the context to Activity, so any other Context throws ClassCastException.
        screenWidth = SystemUtil.getScreenWidth((Activity) mContext);
        screenHeight = SystemUtil.getScreenHeight((Activity) mContext);
        // Fixed sizes: 100 years, 12 months and 31 days for every month; onScrollingFinished trims
        // the day to the real month length.
        years = new String[100];
        months = new String[12];
        days = new String[31];
        String currdate = DateTimeUtil.getCurrTime("yyyy-MM-dd");
        String[] array = currdate.split("-");
        // Assumes getCurrTime returns three dash-separated parts in year, month, day order.
        year = StringUtils.Convert2Int(array[0]);
        month = StringUtils.Convert2Int(array[1]);
        day = StringUtils.Convert2Int(array[2]);
        // Years range from 50 before to 49 after the current year
        for (int i = 0; i < years.length; i++) {
            years[i] = (year - 50) + i + "年";
        }
        for (int i = 0; i < months.length; i++) {
            months[i] = (i + 1) + "月";
        }
        for (int i = 0; i < days.length; i++) {
            days[i] = (i + 1) + "日";
        }

        ArrayWheelAdapter<String> yearAdapter = new ArrayWheelAdapter<String>(
                mContext, years);
        yearAdapter.setTextSize(22);
        yearAdapter.setGravity(Gravity.CENTER_HORIZONTAL);
        yearAdapter.setTextColor(mContext.getResources().getColor(
                R.color.darkgray));
        wheelyear.setViewAdapter(yearAdapter);
        // Index 50 is the current year because the labels start at year - 50.
        wheelyear.setCurrentItem(50);
        wheelyear.setVisibleItems(3);

        ArrayWheelAdapter<String> monthAdapter = new ArrayWheelAdapter<String>(
                mContext, months);
        monthAdapter.setTextSize(22);
        monthAdapter.setGravity(Gravity.CENTER_HORIZONTAL);
        monthAdapter.setTextColor(mContext.getResources().getColor(
                R.color.darkgray));
        wheelmonth.setViewAdapter(monthAdapter);
        // Months and days are one-based but wheel indices are zero-based, hence - 1.
        wheelmonth.setCurrentItem(month - 1);
        wheelmonth.setVisibleItems(3);

        ArrayWheelAdapter<String> dayAdapter = new ArrayWheelAdapter<String>(
                mContext, days);
        dayAdapter.setTextSize(22);
        dayAdapter.setGravity(Gravity.CENTER_HORIZONTAL);
        dayAdapter.setTextColor(mContext.getResources().getColor(
                R.color.darkgray));
        wheelday.setViewAdapter(dayAdapter);
        wheelday.setCurrentItem(day - 1);
        wheelday.setVisibleItems(3);

        btncancel.setOnClickListener(clickListener);
        btnconfirm.setOnClickListener(clickListener);
        // All three wheels share one listener, so stopping any of them re-checks the day.
        wheelyear.addScrollingListener(wheelListener);
        wheelmonth.addScrollingListener(wheelListener);
        wheelday.addScrollingListener(wheelListener);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitleTextSize(float size) {
        tvTitle.setTextSize(size);
    }

    @SuppressWarnings("deprecation")
    public void showPopView(View view) {
        // Does nothing when view is null; the hide flags are read here, so they must be set before
        // this call.
        if (detail != null && view != null) {
            if (isHideDay) {
                wheelday.setVisibility(View.GONE);
            } else if (isHideMonth) {
                wheelmonth.setVisibility(View.GONE);
            } else if (isHideYear) {
                wheelyear.setVisibility(View.GONE);
            }
            this.setWidth(screenWidth);
            // One third of the screen height minus 20 pixels, e.g. 1920 gives 620.
            this.setHeight(screenHeight / 3 - 20);
            this.setContentView(detail);
            this.setOutsideTouchable(true);
            this.setTouchable(true);
            this.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        }
    }

    public void isHideDay(boolean isHideDay) {
        this.isHideDay = isHideDay;
    }

    public void isHideYear(boolean isHideYear) {
        this.isHideYear = isHideYear;
    }

    public void isHideMonth(boolean isHideMonth) {
        this.isHideMonth = isHideMonth;
    }

    /**
     * Returns the string built by the latest confirm tap, or an empty string before any.
     */
    public String getResult() {
        return result;
    }

    private void hidePopView() {
        dismiss();
    }

    /**
     * Receives the same text that is written to the view, once the future-date check passes.
     */
    public interface DateInterface {
        void setDate(String date);
    }

    DateInterface dateInterface;

    /**
     * Read at confirm time and may stay unset, since onClick checks it for null.
     */
    public void setDateInterface(DateInterface dateInterface) {
        this.dateInterface = dateInterface;
    }
}
