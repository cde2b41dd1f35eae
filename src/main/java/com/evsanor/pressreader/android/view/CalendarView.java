/*
 * Month-grid date picker that lets the user pick only among the dates carried by a list of
 * IssueDateInfo entries. setData groups those dates by month and picks which month to show, then
 * updateView or an arrow tap fills a weekday header plus six week rows in a TableLayout inside a
 * ViewSwitcher, enabling only the cells whose day is in the data. In inline mode the widget is a
 * text label that opens the grid in a PopupWindow; otherwise the grid sits directly in this
 * layout. Tapping an enabled cell moves the selection, updates the label and notifies the
 * Listener. setData must run before updateView, because the grid reads the month list and packed
 * dates it builds.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout {

    private final SimpleDateFormat mMonthFormatter;
    private final SimpleDateFormat mFullDateFormatter;

    /**
     * Month-and-year format for the inline label; setFullDate(false) points mDateFormatterCurrent
     * at it instead of mFullDateFormatter.
     */
    private final SimpleDateFormat mFormatterNoDate;

    private SimpleDateFormat mDateFormatterCurrent;
    /**
     * One Date per distinct issue month, in the order each month first appears in the issue list;
     * mCurrentMonthIdx indexes it and the arrows move along it.
     */
    private final ArrayList<Date> mMonths = new ArrayList<Date>();
    private boolean mIsInlineMode;
    private int mCurrentMonthIdx;
    /**
     * Issue days keyed by packed month (year * 100 + zero-based Calendar month), each value a list
     * of packed dates (month key * 100 + day) that updateTable checks cells against.
     */
    private SparseArray<ArrayList<Integer>> mDatesByMonths;
    private TextView mInlineSpinner;
    private PopupWindow mPopupWindow;
    private Date mSelectedDate;
    /**
     * Packed form of mSelectedDate; for example, 15 March 2024 gives 20240215 because Calendar
     * months start at 0. Each cell's packed date is compared with it to mark the selected cell.
     */
    private int mSelectedDatePacked;
    /**
     * Cell currently drawn as selected; updateView clears it and updateTable sets it again when
     * the selected date falls in the shown month.
     */
    private TextView mSelectedBtn;
    private View mCalendarTable;
    private ViewSwitcher switcher;
    private View order_but_prev;
    private View order_but_next;
    /**
     * When false, the arrows are hidden and every cell is disabled on the next table fill.
     */
    private boolean selectDateEnabled = true;
    private List<IssueDateInfo> mIssueDates;
    private Listener mListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        // Read before initView because it decides which layout gets built.
        mIsInlineMode = a.getBoolean(R.styleable.CalendarView_inline, false);
        a.recycle();

        mMonthFormatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        mFullDateFormatter = new SimpleDateFormat(getContext().getString(R.string.date_format_1), Locale.getDefault());
        mFormatterNoDate = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        mDateFormatterCurrent = mFullDateFormatter;

        initView();
    }

    public void setFullDate(boolean fullDate) {
        mDateFormatterCurrent = fullDate ? mFullDateFormatter : mFormatterNoDate;
    }

    private void initView() {
        removeAllViews();
        if (mIsInlineMode) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.calendar_inline, this, false);
            addView(v);
            mInlineSpinner = (TextView) v.findViewById(R.id.calendarText);
            mInlineSpinner.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // A new popup is built on each tap unless one is already showing, so taps
                    // while it is open do nothing.
                    if (mPopupWindow == null || !mPopupWindow.isShowing()) {

                        mPopupWindow = new PopupWindowEx(getContext());
                        final Rect padding = new Rect();
                        final Drawable bgDrawable = mPopupWindow.getBackground();
                        if (bgDrawable != null) {
                            bgDrawable.getPadding(padding);
                        }
                        // Width is the label width plus the background's horizontal padding, so
                        // the popup's content lines up with the label's edges.
                        mPopupWindow.setWidth(mInlineSpinner.getWidth() + (padding.left + padding.right));
                        mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);

                        if (mCalendarTable == null) {
                            initCalendarTableLayout();
                        }

                        // A zero spec is MeasureSpec.UNSPECIFIED, so the table reports its natural
                        // height, which is used below to place the popup.
                        mCalendarTable.measure(0, 0);

                        // Refreshes the label and grid with current data before the table becomes
                        // the popup's content.
                        updateView();
                        mPopupWindow.setContentView(mCalendarTable);
                        mPopupWindow.setOutsideTouchable(true);
                        mPopupWindow.setTouchable(true);
                        mPopupWindow.setFocusable(true);

                        Rect rect = new Rect();
                        ViewUtils.getViewAbsLocation(mInlineSpinner, rect, new Rect(
                                0,
                                0,
                                ((Activity) getContext()).getWindow().getDecorView().getWidth(),
                                ((Activity) getContext()).getWindow().getDecorView().getHeight()
                        ));

                        // If rect.bottom leaves room for the table's height above it, a negative y
                        // offset of that height lifts the popup so its bottom meets the label's
                        // bottom. Otherwise the offset of label height plus top padding puts the
                        // popup's top at the label's top, and it opens downward.
                        if (rect.bottom - mCalendarTable.getMeasuredHeight() >= 0) {
                            mPopupWindow.showAsDropDown(mInlineSpinner, -padding.left, -mCalendarTable.getMeasuredHeight());
                        } else {
                            mPopupWindow.showAsDropDown(mInlineSpinner, -padding.left, -(mInlineSpinner.getMeasuredHeight() + padding.top));
                        }
                    }
                }
            });
        } else {
            // In non-inline mode the grid is shown directly in this layout.
            addView(initCalendarTableLayout());
        }
    }

    /**
     * Inflates the grid into mCalendarTable, wires the arrows and fills the switcher's visible
     * table. It returns the same view so initView can add it.
     */
    private View initCalendarTableLayout() {
        mCalendarTable = LayoutInflater.from(getContext()).inflate(R.layout.calendar_view, this, false);

        // On tablets, widens the header and switcher padding on both sides by one dimension and
        // adds it below the switcher as well.
        if (GlobalConfiguration.isTablet()) {
            final int padding = GlobalConfiguration.getDimensionSize(6);
            View h = mCalendarTable.findViewById(R.id.order_calendar_header);
            h.setPadding(h.getPaddingLeft() + padding, h.getPaddingTop(),
                    h.getPaddingRight() + padding, h.getPaddingBottom());

            View tfl = mCalendarTable.findViewById(R.id.order_calendar_switcher);
            tfl.setPadding(tfl.getPaddingLeft() + padding, tfl.getPaddingTop(),
                    tfl.getPaddingRight() + padding, tfl.getPaddingBottom() + padding);
        }

        order_but_prev = mCalendarTable.findViewById(R.id.order_but_prev);
        order_but_prev.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Prev passes -1, which moves to a higher index in mMonths; see changeMonth.
                changeMonth(-1);
            }
        });
        order_but_next = mCalendarTable.findViewById(R.id.order_but_next);
        order_but_next.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeMonth(1);
            }
        });

        switcher = (ViewSwitcher) mCalendarTable.findViewById(R.id.order_calendar_switcher);

        // The table is filled only outside the layout editor. Before setData there are no dates,
        // so every cell comes out disabled.
        if (!isInEditMode()) {
            TableLayout tbl = (TableLayout) switcher.getCurrentView();

            Calendar firstDay = Calendar.getInstance();
            firstDay.setTime(new Date());

            updateTable(tbl, Calendar.getInstance());
        }

        return mCalendarTable;
    }

    /**
     * Dismisses an open popup so it does not stay on screen after the view leaves its window.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * INVISIBLE keeps the arrows' space in the header. Cells pick up the new flag only on the next
     * updateTable.
     */
    public void setSelectDateEnabled(boolean enabled) {
        selectDateEnabled = enabled;

        if (order_but_prev != null) {
            order_but_prev.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }

        if (order_but_next != null) {
            order_but_next.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Captures only the month index; passing it back to setData restores the shown month.
     */
    public State getState() {
        State state = new State();
        state.currentMonth = mCurrentMonthIdx;
        return state;
    }

    /**
     * n > 0 (next arrow) moves toward index 0 of mMonths and n < 0 (prev arrow) toward its end;
     * either stops at the end without redrawing. n == 0 redraws the current month with whatever
     * animations were last set.
     */
    private void changeMonth(int n) {
        Context context = getContext();
        if (n != 0) {
            if (n > 0) {
                if (mCurrentMonthIdx == 0) return;
                mCurrentMonthIdx--;
                switcher.setInAnimation(context, R.anim.slide_left_in);
                switcher.setOutAnimation(context, R.anim.slide_left_out);
            } else {
                if (mCurrentMonthIdx == mMonths.size() - 1) return;
                mCurrentMonthIdx++;
                switcher.setInAnimation(context, R.anim.slide_right_in);
                switcher.setOutAnimation(context, R.anim.slide_right_out);
            }
        }

        // Fills the switcher's hidden table and then shows it, so the two tables alternate and the
        // slide runs from the old month to the new one.
        TableLayout tbl = (TableLayout) switcher.getNextView();

        Calendar firstDay = Calendar.getInstance();
        // With no months, the grid falls back to the current month.
        if(!mMonths.isEmpty())
            firstDay.setTime(mMonths.get(mCurrentMonthIdx));

        TextView monthTV = (TextView) mCalendarTable.findViewById(R.id.order_month);
        monthTV.setText(mMonthFormatter.format(firstDay.getTime()));

        updateTable(tbl, firstDay);

        switcher.showNext();
        // Prev stays visible while a higher index exists, and next while the index is above 0.
        mCalendarTable.findViewById(R.id.order_but_prev).setVisibility(mCurrentMonthIdx < mMonths.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        mCalendarTable.findViewById(R.id.order_but_next).setVisibility(mCurrentMonthIdx > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Stores the dates and selected date and works out which month to show, but does not redraw,
     * so updateView must follow. selectedDate must not be null because Calendar.setTime reads from
     * it.
     */
    public void setData(Date selectedDate, List<IssueDateInfo> dates, State state) {
        mIssueDates = dates == null ? new ArrayList<IssueDateInfo>() : dates;

        if (mInlineSpinner != null) {
            // The inline label is clickable only when there is at least one issue date.
            mInlineSpinner.setEnabled(mIssueDates.size() > 0);
        }

        Calendar d = Calendar.getInstance();
        d.setTime(selectedDate);
        // Months and dates are packed as year * 100 + month and month * 100 + day
        int imonth = d.get(Calendar.YEAR) * 100 + d.get(Calendar.MONTH);
        mSelectedDate = selectedDate;
        mSelectedDatePacked = imonth * 100 + d.get(Calendar.DATE);

        // Grouping and month list are rebuilt from scratch on each call.
        mDatesByMonths = new SparseArray<ArrayList<Integer>>();
        ArrayList<Integer> ilist = new ArrayList<Integer>();
        // idx counts distinct months seen so far; delta holds the smallest month distance found.
        int idx = -1, dd, delta = Integer.MAX_VALUE;
        mMonths.clear();
        for (IssueDateInfo date : mIssueDates) {
            d.setTime(date.date);
            imonth = d.get(Calendar.YEAR) * 100 + d.get(Calendar.MONTH);
            if (mDatesByMonths.get(imonth) == null) {
                mDatesByMonths.put(imonth, new ArrayList<Integer>());
            }
            mDatesByMonths.get(imonth).add(imonth * 100 + d.get(Calendar.DAY_OF_MONTH));

            // The first date seen in a month becomes that month's mMonths entry, so mMonths and
            // mCurrentMonthIdx share one order.
            if (!ilist.contains(imonth)) {
                ilist.add(imonth);
                mMonths.add(date.date);
                ++idx;
                // Keeps the month whose key is nearest the selected month's key, with the earlier
                // month winning ties. For example, selected 202402 with months 202404 then 202401
                // gives distances 2 and 1, so index 1 is chosen.
                dd = Math.abs(mSelectedDatePacked / 100 - imonth);
                if (mCurrentMonthIdx >= 0 && dd >= delta) continue;
                delta = dd;
                mCurrentMonthIdx = idx;
            }
        }
        // A saved State replaces the nearest-month choice with its stored index as it stands.
        if (state != null) {
            mCurrentMonthIdx = state.currentMonth;
        }
    }


    /**
     * Returns labels indexed like the DateFormatSymbols weekday arrays (Calendar.SUNDAY to
     * SATURDAY, slot 0 empty). Each label is the upper-cased five-letter-pattern form when that is
     * strictly shorter than the short name, otherwise the upper-cased short name; a one-letter
     * form against a three-letter short name yields the one letter.
     */
    private String[] getWeekDays() {

        final DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());

        final long dateNow = System.currentTimeMillis();

        final SimpleDateFormat singleCharacterWeekDay = new SimpleDateFormat("EEEEE", dfs);
        final SimpleDateFormat weekDay = new SimpleDateFormat("EEEE", dfs);

        final Hashtable<String, String> weekNamesHash = new Hashtable<String, String>();

        final String[] weekDaysShort = dfs.getShortWeekdays();
        final String[] weekDays = dfs.getWeekdays();

        // Formats consecutive days from now, mapping each full weekday name to its
        // five-letter-pattern form. Eight passes cover all seven names, and the int product tops
        // out at 604,800,000 ms, which fits in an int.
        for (int i = 0; i < weekDays.length; i++) {
            final Date date = new Date(dateNow + 24 * 3600 * 1000 * i);
            weekNamesHash.put(weekDay.format(date), singleCharacterWeekDay.format(date)
                    .toUpperCase(Locale.getDefault()));
        }

        for (int i = 0; i < weekDays.length; i++) {
            final String value = weekDays[i];
            // Slot 0 of the symbols array is empty, so it is skipped.
            if (TextUtils.isEmpty(value))
                continue;

            // Falls back to the short name when no narrow form was mapped for this name.
            if (!weekNamesHash.containsKey(value) || weekNamesHash.get(value).length() >= weekDaysShort[i].length()) {
                weekDays[i] = weekDaysShort[i].toUpperCase(Locale.getDefault());
            } else {
                weekDays[i] = weekNamesHash.get(value);
            }
        }

        return weekDays;
    }

    /**
     * Fills one TableLayout with the month containing d: row 0 holds weekday labels and rows 1 to
     * 6 hold days. Rows are built on the first call and reused afterwards. d is moved to the 1st
     * and then stepped through the grid, so the caller's Calendar changes.
     */
    private void updateTable(TableLayout tbl, Calendar d) {

        boolean updated = tbl.getChildCount() > 0;

        OnClickListener listener;

        if (!updated) {
            listener = null;
            TableRow tr = new TableRow(tbl.getContext());

            String[] days = getWeekDays();
            // Labels start at the locale's first day of week and wrap from index 7 back to 1,
            // skipping empty slot 0.
            int idx = d.getFirstDayOfWeek();
            for (int i = 0; i < 7; i++) {
                LinearLayout wrapper = new LinearLayout(tr.getContext());
                wrapper.setGravity(Gravity.CENTER);
                TextView tv = new TextView(tr.getContext());
                tv.setText(days[idx]);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setTextAppearance(getContext(), R.style.CalendarTD_WeekDay);
                tv.setFocusable(true);
                wrapper.addView(tv);
                tr.addView(wrapper);
                if (++idx >= days.length) idx = 1;
            }
            tbl.addView(tr);

            // The click listener is attached only to cells created on this first build; reused
            // cells keep it because they are never rewired.
            listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSelectedDate((TextView) v);
                }
            };
        } else {
            listener = null;
        }

        d.set(Calendar.DAY_OF_MONTH, 1);

        final int m = d.get(Calendar.MONTH);
        int imonth = d.get(Calendar.YEAR) * 100 + d.get(Calendar.MONTH);
        int fdow = d.getFirstDayOfWeek(), idate, dow = d.get(Calendar.DAY_OF_WEEK);
        // Moves the start back a week when the first day of week comes after the 1st's weekday, so
        // the grid starts on or before the 1st. With Monday first (2) and the 1st on a Sunday (1),
        // this gives -5 and an offset of -6, so the grid opens on the Monday six days earlier.
        fdow = (fdow > dow ? fdow - 7 : fdow);
        // Packed date of the first cell. It runs below the 1st for leading cells, but from the 1st
        // onward it matches real packed dates because it rises by one per cell.
        idate = (imonth * 100 + d.get(Calendar.DAY_OF_MONTH)) + fdow - dow;

        ArrayList<Integer> dates = null;
        if (mDatesByMonths != null && mDatesByMonths.size() != 0) {
            dates = mDatesByMonths.get(imonth);
        }

        d.add(Calendar.DAY_OF_MONTH, fdow - dow);

        // Cells are 40 dp square. In inline mode they are capped so seven fit across the label
        // width less 20 dp.
        int btnsize = (int) (40 * GlobalConfiguration.DPI);

        if (mIsInlineMode) {
            btnsize = (int) Math.min(btnsize, ((mInlineSpinner.getWidth() - 20 * GlobalConfiguration.DPI) / 7.0f));
        }

        TableRow tr;
        for (int i = 0; i <= 5; i++) {
            tr = updated ? (TableRow) tbl.getChildAt(i + 1) : new TableRow(tbl.getContext());
            tr.setPadding(0, GlobalConfiguration.getDimensionSize(2), 0, 0);

            // The sixth week row is hidden when its first cell is already past month m.
            tr.setVisibility(i == 5 && d.get(Calendar.MONTH) != m ? View.GONE : View.VISIBLE);

            for (int j = 0; j < 7; j++) {
                TextView btn;
                if (updated) {
                    ViewGroup v = (ViewGroup) tr.getChildAt(j);
                    btn = (TextView) v.getChildAt(0);
                } else {
                    btn = new TextView(tr.getContext());
                    btn.setTextAppearance(getContext(), R.style.CalendarTD);
                    btn.setBackgroundResource(R.drawable.calendar_date_bg);
                    btn.setGravity(Gravity.CENTER);

                    btn.setOnClickListener(listener);
                }

                btn.setWidth(btnsize);
                btn.setHeight(btnsize);
                // The tag holds the cell's Date, which changeSelectedDate and getSelectedDate read
                // back.
                btn.setTag(d.getTime());

                btn.setTextAppearance(getContext(), R.style.CalendarTD);

                // Reset first because reused cells carry state over from the previous month.
                btn.setEnabled(false);
                btn.setSelected(false);
                btn.setVisibility(View.VISIBLE);

                // Leading and trailing days from other months are GONE.
                if (d.get(Calendar.MONTH) != m) {
                    btn.setText(String.format("%d", d.get(Calendar.DAY_OF_MONTH)));
                    btn.setTextAppearance(getContext(), R.style.CalendarTD_Other);
                    btn.setVisibility(View.GONE);
                } else {
                    btn.setText(String.format("%d", d.get(Calendar.DAY_OF_MONTH)));

                    // Only days listed for this month become clickable. Among them, the selected
                    // packed date is marked and kept in mSelectedBtn; otherwise today gets its own
                    // style.
                    if (dates != null && !dates.isEmpty() && dates.contains(idate)) {
                        btn.setEnabled(true);
                        btn.setTextAppearance(getContext(), R.style.CalendarTD_Enabled);
                        if (idate == mSelectedDatePacked) {
                            btn.setSelected(true);
                            mSelectedBtn = btn;
                        } else if (DateUtils.isToday(d.getTimeInMillis())) {
                            btn.setTextAppearance(getContext(), R.style.CalendarTD_Current);
                        }
                    }
                }
                ++idate;

                if (!updated) {

                    LinearLayout wrapper = new LinearLayout(tr.getContext());
                    wrapper.setGravity(Gravity.CENTER);

                    wrapper.addView(btn);
                    tr.addView(wrapper);
                }
                d.add(Calendar.DATE, 1);

                //disable selection
                if (!selectDateEnabled) {
                    btn.setEnabled(false);
                }
            }
            if (!updated) tbl.addView(tr);
        }
    }

    /**
     * Redraws the label and the visible table in place for mCurrentMonthIdx with no animation, and
     * syncs arrow visibility; the grid is skipped until the table exists.
     */
    public void updateView() {
        // Cleared so that only a cell matching mSelectedDatePacked in the redrawn month becomes
        // selected. If none does, getSelectedDate falls back to mSelectedDate.
        mSelectedBtn = null;
        if (mIsInlineMode && mSelectedDate != null) {
            mInlineSpinner.setText(mDateFormatterCurrent.format(mSelectedDate));
            mInlineSpinner.setEnabled(selectDateEnabled && mIssueDates != null && mIssueDates.size() > 0);
        }

        if (mCalendarTable == null)
            return;

        Calendar firstDay = Calendar.getInstance();
        if(!mMonths.isEmpty())
            firstDay.setTime(mMonths.get(mCurrentMonthIdx));

        TextView monthTV = (TextView) mCalendarTable.findViewById(R.id.order_month);
        monthTV.setText(mMonthFormatter.format(firstDay.getTime()));

        ViewSwitcher switcher =
                (ViewSwitcher) mCalendarTable.findViewById(R.id.order_calendar_switcher);

        TableLayout tbl = (TableLayout) switcher.getCurrentView();
        updateTable(tbl, firstDay);
        mCalendarTable.findViewById(R.id.order_but_prev).setVisibility(mCurrentMonthIdx < mMonths.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        mCalendarTable.findViewById(R.id.order_but_next).setVisibility(mCurrentMonthIdx > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * On a tap, the previous cell loses selection and regains today's or the enabled style, and
     * the tapped cell is selected. An inline popup closes and its label shows the new date, then
     * the Date overload records the date.
     */
    private void changeSelectedDate(TextView et) {
        if (selectDateEnabled) {
            if (mSelectedBtn != null) {
                mSelectedBtn.setSelected(false);
                if (DateUtils.isToday(((Date) mSelectedBtn.getTag()).getTime())) {
                    mSelectedBtn.setTextAppearance(getContext(), R.style.CalendarTD_Current);
                } else {
                    mSelectedBtn.setTextAppearance(getContext(), R.style.CalendarTD_Enabled);
                }
            }
            mSelectedBtn = et;
            et.setSelected(true);
            et.setTextAppearance(getContext(), R.style.CalendarTD_Enabled);
            if (mIsInlineMode) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                mInlineSpinner.setText(mDateFormatterCurrent.format((Date) et.getTag()));
            }
            changeSelectedDate((Date) et.getTag());
        }
    }

    public Date getSelectedDate() {
        // Prefers the tapped cell's tag. Once updateView clears mSelectedBtn, the same date still
        // comes back through mSelectedDate.
        return mSelectedBtn != null ? (Date) mSelectedBtn.getTag() : mSelectedDate;
    }

    private void changeSelectedDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Same value as setData's (year * 100 + month) * 100 + day packing, so later redraws mark
        // this cell.
        mSelectedDatePacked =
                c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
        mSelectedDate = date;
        // The listener runs only after mSelectedDate and its packed form are updated.
        if (getListener() != null) {
            getListener().onDateSelected(date);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * Saved view state holding only the index into mMonths.
     */
    public static class State {
        public int currentMonth;
    }

    /**
     * Called with the Date of each tapped enabled cell, including a repeat tap on the selected
     * one.
     */
    public interface Listener {
        void onDateSelected(Date date);
    }

}
