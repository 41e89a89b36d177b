/*
 * Draws a month calendar as a fixed grid of 42 day cells (six rows of seven columns,
 * Sunday-numbered column first) under a row of weekday labels, and turns taps and horizontal
 * swipes into date selection and month-paging callbacks. DrawConfig derives cell sizes and paints
 * from the view size at layout time. Each onDraw then recomputes which day number sits in each
 * cell from currentMonthDate, paints the selected range as filled discs, draws the day numbers
 * over them and rings days listed as available. Touch handling reads the cell boundaries left by
 * the last onDraw, so a tap resolves against the grid on screen, and results go out through
 * OnCalendarListener.
 */
package com.car.control.cloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.car.control.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarView extends View implements View.OnTouchListener {

    /**
     * Callbacks fired from onTouch: onDateSelected gets the range bounds plus the tapped day,
     * while onNextMonth and onPrevMonth fire on a horizontal swipe; the view does not change month
     * itself on a swipe, so the receiver must call nextMonth or previousMonth.
     */
    public interface OnCalendarListener {
        void onDateSelected(Date startDate, Date endDate, Date date);

        void onNextMonth();

        void onPrevMonth();
    }

    /**
     * Sizes and paints shared by every drawing helper. It is an inner, not static, class because
     * its field initializer reads the view's resources. Its values are usable only after
     * initPaints has run from onLayout.
     */
    private class DrawConfig {
        public int backgroundColor = Color.parseColor("#FFFFFF");
        public Path gridPath;
        public Paint linePaint;
        public float lineWidth;
        public int viewWidth;
        public int viewHeight;
        public float columnWidth;
        public float headerTop;
        public float headerHeight;
        public float rowHeight; // row height of each date line
        public float density;

        public Paint weekDayPaint;
        public Paint dayNumberPaint;
        public Paint dateTextPaint;
        public Paint markPaint; // outline circle for available days
        public Paint fillPaint;
        public Paint rangePaint;

        private int textColor = Color.parseColor("#000000");
        private int headerColor = Color.parseColor("#666666");
        private int outMonthColor = Color.parseColor("#CCCCCC");

        // today's text color and selected range color
        public int selectedColor = Color.parseColor("#FF0000");
        public int rangeColor = Color.parseColor("#5677FC");

        /**
         * Labels are drawn one per column from the left, starting at index 0; the grid's first
         * column holds Calendar.SUNDAY (see computeGridDates), so this array must start with
         * Sunday for labels to match the days below them.
         */
        public String[] weekDays = getResources().getStringArray(R.array.days);

        /**
         * Splits the height into a header a little under one seventh and six equal rows: with
         * viewHeight 700 the unit is 100, the header is (100 + 30) * 0.7 = 91 and each row is (700
         * - 91) / 6 ≈ 101.5 px; columns are simply a seventh of the width.
         */
        public void initPaints() {
            // 等比分配
            float resUnitHeight = viewHeight / 7.0f;
            headerTop = 0;
            headerHeight = (float) ((resUnitHeight + resUnitHeight * 0.3f) * 0.7);
            rowHeight = (viewHeight - headerTop - headerHeight) / 6.0f;
            columnWidth = viewWidth / 7.0f;

            linePaint = new Paint();
            linePaint.setColor(outMonthColor);
            linePaint.setStyle(Paint.Style.STROKE);
            // Half a dp, but never thinner than one pixel: at density 1.5 this gives 0.75, which
            // is raised to 1.
            lineWidth = (float) (1.0 / 2.0 * density);
            if (lineWidth < 1.0f) {
                lineWidth = 1.0f;
            }
            linePaint.setStrokeWidth(lineWidth);

            dayNumberPaint = new Paint();
            dayNumberPaint.setColor(textColor);
            dayNumberPaint.setAntiAlias(true);
            // Day numbers take 40% of the row height, so they scale with the screen height chosen
            // in onMeasure.
            float size = rowHeight * 0.4f;
            Log.d(TAG, "text size:" + size);
            dayNumberPaint.setTextSize(size);
            dayNumberPaint.setTypeface(Typeface.DEFAULT_BOLD);

            weekDayPaint = new Paint();
            weekDayPaint.setColor(textColor);
            weekDayPaint.setAntiAlias(true);
            weekDayPaint.setTextSize(headerHeight * 0.5f);

            dateTextPaint = new Paint();
            dateTextPaint.setColor(textColor);
            dateTextPaint.setAntiAlias(true);
            dateTextPaint.setTextSize(rowHeight * 0.5f);

            // The path starts at the origin, so the first rLineTo is the top edge; then come the
            // header rule, five rules between the six rows and the column dividers, with the sixth
            // divider added after the loop because the loop stops at i = 5.
            gridPath = new Path();
            gridPath.rLineTo(viewWidth, 0);
            gridPath.moveTo(0, headerTop + headerHeight);
            gridPath.rLineTo(viewWidth, 0);
            for (int i = 1; i < 6; i++) {
                gridPath.moveTo(0, headerTop + headerHeight + i * rowHeight);
                gridPath.rLineTo(viewWidth, 0);
                gridPath.moveTo(i * columnWidth, headerTop);
                gridPath.rLineTo(0, viewHeight - headerTop);
            }
            gridPath.moveTo(6 * columnWidth, headerTop);
            gridPath.rLineTo(0, viewHeight - headerTop);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setColor(headerColor);

            rangePaint = new Paint();
            rangePaint.setAntiAlias(true);
            rangePaint.setStyle(Paint.Style.FILL);
            rangePaint.setColor(rangeColor);

            markPaint = new Paint();
            markPaint.setAntiAlias(true);
            markPaint.setStyle(Paint.Style.STROKE);
            // Availability rings are 2 dp thick whatever the cell size.
            markPaint.setStrokeWidth(dpToPx(2));
        }
    }

    private static final String TAG = "CarSvc_CalendarView";

    private DrawConfig drawConfig;

    private int leadingBlankCount; // number of cells before the 1st day of the month
    private int trailingStartIndex; // where the index of the date of 1st day of the next month

    /**
     * Day of month shown in each cell, row by row from the top left; refilled by computeGridDates
     * on every draw.
     */
    private int[] dayNumbers = new int[42];
    private Calendar calendar;
    private Date currentMonthDate;
    private Date today; // initialized only once
    private Date selectedEndDate;
    private Date selectedStartDate;
    /**
     * Date under the last press, carrying the time of day of currentMonthDate; null until a day
     * cell is first pressed or resetSelection runs.
     */
    private Date downDate;
    /**
     * Cell index of the last press, or -1 when it landed on the weekday header.
     */
    private int downIndex;
    private OnCalendarListener listener;

    // calendar date range
    private Date gridStartDate;
    private Date gridEndDate;
    /**
     * In multi-select mode, true after a tap that completed a range; the next tap then starts a
     * new one.
     */
    private boolean rangeStartPending = false;
    private boolean multiSelect = false;

    private Point downPoint = new Point();
    /**
     * Days to ring, as yyyy-MM-dd strings compared with dateFormat output.
     */
    private ArrayList<String> availableDays = new ArrayList<String>();

    /**
     * Fixed Locale.US so formatted keys do not vary with the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public CalendarView(Context context) {
        super(context);
        initView();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * convert DP to pixel
     * 
     * @param dp
     * @return pixels
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * 获取点击的日期
     * 
     * @param evtX
     * @param evtY
     */
    private void handleTouchDate(float evtX, float evtY) {
        int col = -1; // column number, 1~7
        int row = -1; // row number,1~6
        float headerBottom = drawConfig.headerTop + drawConfig.headerHeight;
        downIndex = -1; // a tap on the weekday header picks no day
        if (evtY > headerBottom) {
            row = (int) (Math.floor((evtY - headerBottom) / drawConfig.rowHeight) + 1);
            col = (int) (Math.floor(evtX / drawConfig.columnWidth) + 1);
            // Row and column are 1-based, so a press in the second row, third column gives 3 + (2
            // - 1) * 7 - 1 = 9.
            downIndex = col + (row - 1) * 7 - 1;
            Log.d(TAG, "downIndex:" + downIndex);

            // Grey cells belong to the neighbouring month, so the month is stepped first;
            // otherwise a trailing "1" would resolve to the first of the displayed month.
            calendar.setTime(currentMonthDate);
            if (isPrevMonthCell(downIndex)) {
                calendar.add(Calendar.MONTH, -1);
            } else if (isNextMonthCell(downIndex)) {
                calendar.add(Calendar.MONTH, 1);
            }

            calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[downIndex]);
            downDate = calendar.getTime();
        }

        invalidate();
    }

    /**
     * 找出dayNumbers中日期等于selectedStartDate和selectedEndDate的日期索引
     * 
     * @param s_index
     * @param e_index
     * @param calendarTime
     * @param dayIndexes
     */
    private void findDayIndices(int s_index, int e_index, Calendar calendarTime, int[] dayIndexes) {
        for (int i = s_index; i < e_index; i++) {
            calendarTime.set(Calendar.DAY_OF_MONTH, dayNumbers[i]);
            Date tmp = calendarTime.getTime();
            if (tmp.compareTo(selectedStartDate) == 0) {
                dayIndexes[0] = i;
            }
            if (tmp.compareTo(selectedEndDate) == 0) {
                dayIndexes[1] = i;
                break;
            }
        }
    }

    private void drawRangeHighlight(Canvas canvas) {
        // A range lying wholly before the first cell or after the last one draws nothing.
        if (selectedEndDate.before(gridStartDate) || selectedStartDate.after(gridEndDate)) {
            return;
        }

        int[] dayIndexes = {
                -1, -1
        };

        // search dates from previous month
        calendar.setTime(currentMonthDate);
        calendar.add(Calendar.MONTH, -1);
        // Segments are searched in grid order, each with the calendar set to that segment's month;
        // after each one, a found end stops further scanning.
        findDayIndices(0, leadingBlankCount, calendar, dayIndexes);

        // search dates from current month
        if (dayIndexes[1] == -1) {
            calendar.setTime(currentMonthDate);
            findDayIndices(leadingBlankCount, trailingStartIndex, calendar, dayIndexes);
        }

        // search dates from next month
        if (dayIndexes[1] == -1) {
            calendar.setTime(currentMonthDate);
            calendar.add(Calendar.MONTH, 1);
            findDayIndices(trailingStartIndex, 42, calendar, dayIndexes);
        }

        // if start date is not among the 42 slots, the range starts before
        // the grid, so highlight from index 0
        if (dayIndexes[0] == -1) {
            dayIndexes[0] = 0;
        }

        // if end date is not among the 42 slots, the range ends after
        // the grid, so highlight up to index 41
        if (dayIndexes[1] == -1) {
            dayIndexes[1] = 41;
        }

        // Example: a range starting before the grid and ending on the 10th of a month shown with 3
        // leading cells leaves start at -1, so it becomes 0; the end is cell 12, and cells 0 to 12
        // are filled.
        for (int i = dayIndexes[0]; i <= dayIndexes[1]; i++) {
            drawFilledCircle(canvas, i, drawConfig.rangeColor);
        }
    }

    /**
     * Centre is the cell's midpoint shifted by half a line width; radius is half the smaller of
     * column width and row height, less the line width and 4 dp. With 100 px columns, 80 px rows,
     * a 1 px line and 4 dp = 8 px, the radius is (80 - 1 - 8) / 2 = 35.5.
     */
    private void drawStrokeCircle(Canvas canvas, int dateIndex, int color) {
        int col = getColumn(dateIndex);
        int row = getRow(dateIndex);

        drawConfig.markPaint.setColor(color);

        float left = (col - 1) * drawConfig.columnWidth + drawConfig.lineWidth;
        float top = drawConfig.headerTop + drawConfig.headerHeight + (row - 1) * drawConfig.rowHeight
                + drawConfig.lineWidth;

        float radius = 0;
        if (drawConfig.columnWidth < drawConfig.rowHeight) {
            radius = (drawConfig.columnWidth - drawConfig.lineWidth - dpToPx(4)) / 2.0f;
        } else {
            radius = (drawConfig.rowHeight - drawConfig.lineWidth - dpToPx(4)) / 2.0f;
        }

        left += (drawConfig.columnWidth - drawConfig.lineWidth) / 2.0f;
        top += (drawConfig.rowHeight - drawConfig.lineWidth) / 2.0f;
        canvas.drawCircle(left, top, radius, drawConfig.markPaint);
    }

    /**
     * Same geometry as drawStrokeCircle but filled with rangePaint, so range discs and
     * availability rings share the same centre and radius.
     */
    private void drawFilledCircle(Canvas canvas, int dateIndex, int color) {
        int col = getColumn(dateIndex);
        int row = getRow(dateIndex);

        drawConfig.rangePaint.setColor(color);

        float left = (col - 1) * drawConfig.columnWidth + drawConfig.lineWidth;
        float top = drawConfig.headerTop + drawConfig.headerHeight + (row - 1) * drawConfig.rowHeight
                + drawConfig.lineWidth;

        float radius = 0;
        if (drawConfig.columnWidth < drawConfig.rowHeight) {
            radius = (drawConfig.columnWidth - drawConfig.lineWidth - dpToPx(4)) / 2.0f;
        } else {
            radius = (drawConfig.rowHeight - drawConfig.lineWidth - dpToPx(4)) / 2.0f;
        }

        left += (drawConfig.columnWidth - drawConfig.lineWidth) / 2.0f;
        top += (drawConfig.rowHeight - drawConfig.lineWidth) / 2.0f;
        canvas.drawCircle(left, top, radius, drawConfig.rangePaint);
    }

    private void drawDayText(Canvas canvas, int dateIndex, String text, int color) {
        int col = getColumn(dateIndex);
        int row = getRow(dateIndex);

        // The paint is shared by all cells, so the colour has to be set again for each call.
        drawConfig.dateTextPaint.setColor(color);

        float baseX = 0;
        float baseY = 0;
        // 每个格子高度的2/3处作为文本的基线
        float headerBottom = drawConfig.headerTop + drawConfig.headerHeight;
        baseY = headerBottom + (row - 1) * drawConfig.rowHeight + drawConfig.rowHeight * 2 / 3.0F;
        // 文本在列中水平居中
        float columnLeft = (col - 1) * drawConfig.columnWidth;
        // Centred by subtracting the measured text width from the column width, so one- and
        // two-digit numbers both sit mid-column.
        baseX = columnLeft + (drawConfig.columnWidth - drawConfig.dateTextPaint.measureText(text)) / 2f;
        canvas.drawText(text, baseX, baseY, drawConfig.dateTextPaint);
    }

    /**
     * Index 9 maps to column 3 and, in getRow, to row 2; both are 1-based to match the drawing
     * maths.
     */
    private int getColumn(int dateIndex) {
        return (dateIndex % 7) + 1;
    }

    private int getRow(int dateIndex) {
        return 1 + (dateIndex / 7);
    }

    /**
     * Shared setup for both constructors: the displayed month and both selection bounds all start
     * as the same instant, which the exact date comparisons in findDayIndices rely on.
     */
    private void initView() {
        today = new Date();
        currentMonthDate = selectedStartDate = selectedEndDate = today;
        calendar = Calendar.getInstance();
        calendar.setTime(currentMonthDate);
        drawConfig = new DrawConfig();
        drawConfig.density = getResources().getDisplayMetrics().density;
        setBackgroundColor(drawConfig.backgroundColor);
        setOnTouchListener(this);
    }

    /**
     * Cells 0 to leadingBlankCount - 1 belong to the previous month; this helper and
     * isNextMonthCell use the values from the last computeGridDates.
     */
    private boolean isPrevMonthCell(int dayIndex) {
        return (dayIndex < leadingBlankCount);
    }

    private boolean isNextMonthCell(int dayIndex) {
        return (dayIndex >= trailingStartIndex);
    }

    /*
     * 计算42个格子中显示的日期，以及表格首尾的日期
     */
    private void computeGridDates() {
        int firstDayIndex = 0;

        /* 填充当前月之前的日期 */
        calendar.setTime(currentMonthDate);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        Log.d(TAG, "day in week:" + dayOfWeek);
        // 星期日以1表示；若1号是星期日，前面显示一整周上月的日期
        if (dayOfWeek == Calendar.SUNDAY) {
            // With Sunday mapped to 8, the leading count ranges from 1 to 7 and is never 0, so at
            // least one previous-month cell is always shown.
            dayOfWeek = 8;
        }
        leadingBlankCount = dayOfWeek - 1;
        firstDayIndex = leadingBlankCount;
        dayNumbers[firstDayIndex] = 1;

        if (firstDayIndex > 0) {
            // Day 0 rolls the lenient calendar back to the last day of the previous month, for
            // example 31; cells are then filled backwards 31, 30, … down to index 0.
            calendar.set(Calendar.DAY_OF_MONTH, 0);
            int prevMonthDay = calendar.get(Calendar.DAY_OF_MONTH);
            for (int i = firstDayIndex - 1; i >= 0; i--) {
                dayNumbers[i] = prevMonthDay;
                prevMonthDay--;
            }
            // The calendar is now in the previous month, so setting the day in cell 0 makes
            // gridStartDate the first date on the grid.
            calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[0]);
        }
        gridStartDate = calendar.getTime();

        /* 填充当前月的日期 */
        calendar.setTime(currentMonthDate);
        calendar.add(Calendar.MONTH, 1);
        // Day 0 of the next month is the last day of this month, which gives its length.
        calendar.set(Calendar.DAY_OF_MONTH, 0);
        int currMonthMaxDays = calendar.get(Calendar.DAY_OF_MONTH);
        // Cell firstDayIndex already holds 1, so the loop fills from day 2 up to the last day.
        for (int i = 1; i < currMonthMaxDays; i++) {
            dayNumbers[firstDayIndex + i] = i + 1;
        }
        // At most 7 leading cells plus 31 days puts this at 38 or less, so at least four
        // next-month cells always follow.
        trailingStartIndex = firstDayIndex + currMonthMaxDays;

        /* 填充下一个月的日期 */
        for (int i = trailingStartIndex; i < 42; i++) {
            dayNumbers[i] = i - trailingStartIndex + 1;
        }
        if (trailingStartIndex < 42) {
            // The calendar sits on the last day of this month; one day forward reaches the next
            // month, so the set below takes the day in cell 41 there.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[41]);
        gridEndDate = calendar.getTime();
    }

    /**
     * 上一个月
     */
    public String previousMonth() {
        calendar.setTime(currentMonthDate);
        calendar.add(Calendar.MONTH, -1);
        currentMonthDate = calendar.getTime();
        invalidate();
        return getYearAndmonth();
    }

    /**
     * 下一个月
     */
    public String nextMonth() {
        calendar.setTime(currentMonthDate);
        calendar.add(Calendar.MONTH, 1);
        currentMonthDate = calendar.getTime();
        invalidate();
        return getYearAndmonth();
    }

    /**
     * postInvalidate lets this be called from any thread.
     */
    public void clearAvailableDays() {
        availableDays.clear();
        postInvalidate();
    }

    /**
     * Also sets downDate, so getDownDate returns today afterwards.
     */
    public void resetSelection() {
        downDate = selectedStartDate = selectedEndDate = today;
        postInvalidate();
    }

    public void getCalendatData() {
        calendar.getTime();
    }

    public Date getDownDate() {
        return downDate;
    }

    public Date getSelectedEndDate() {
        return selectedEndDate;
    }

    public Date getSelectedStartDate() {
        return selectedStartDate;
    }

    /**
     * Calendar months are 0-based, hence the +1; the month is not zero-padded, so March ends in
     * "-3".
     */
    public String getYearAndmonth() {
        calendar.setTime(currentMonthDate);
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw");

        // A bar one line thick along the header's lower edge separates the labels from the grid.
        canvas.drawRect(0, drawConfig.headerHeight, 0 + drawConfig.viewWidth, drawConfig.headerHeight
                + drawConfig.lineWidth, drawConfig.linePaint);

        float baseX = 0;
        float baseY = 0;
        // Weekday baselines sit at three quarters of the header height, centred in each column by
        // measured width.
        baseY = drawConfig.headerTop + drawConfig.headerHeight * 3 / 4;
        for (int i = 0; i < drawConfig.weekDays.length; i++) {
            baseX = i * drawConfig.columnWidth + (drawConfig.columnWidth - drawConfig.weekDayPaint.measureText(drawConfig.weekDays[i])) / 2.0f;
            canvas.drawText(drawConfig.weekDays[i], baseX, baseY, drawConfig.weekDayPaint);
        }

        computeGridDates();

        // 先绘制选中范围的背景圆，日期数字画在其上
        drawRangeHighlight(canvas);

        /* 画当前日期 */
        calendar.setTime(currentMonthDate);
        // Year and 0-based month are joined as strings only to test whether the displayed month is
        // today's month. If it is, today's cell is its day plus the leading count minus one: the
        // 15th with 3 leading cells is index 17.
        String currentYM = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
        calendar.setTime(today);
        String todayYM = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
        int todayIndex = -1;
        if (currentYM.equals(todayYM)) {
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            todayIndex = leadingBlankCount + currentDay - 1;
        }

        int textColor = drawConfig.textColor;
        if (isPrevMonthCell(downIndex)) {
        } else if (isNextMonthCell(downIndex)) {
        }

        /* 依次画表格中的日期数字 */
        for (int i = 0; i < 42; i++) {
            textColor = drawConfig.textColor;
            // Each cell's date is rebuilt in its own month so it can be formatted for the
            // availableDays lookup; out-of-month cells are grey and today's cell is red.
            calendar.setTime(currentMonthDate);
            if (isPrevMonthCell(i)) {
                textColor = drawConfig.outMonthColor;
                calendar.add(Calendar.MONTH, -1);
            } else if (isNextMonthCell(i)) {
                textColor = drawConfig.outMonthColor;
                calendar.add(Calendar.MONTH, 1);
            }
            if (todayIndex != -1 && i == todayIndex) {
                textColor = drawConfig.selectedColor;
            }
            drawDayText(canvas, i, "" + dayNumbers[i], textColor);

            calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[i]);
            String date = dateFormat.format(calendar.getTime());
            if (availableDays.contains(date)) {
                // draw a circle to indicate
                drawStrokeCircle(canvas, i, 0xFFFF9900);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "[onLayout] changed:" + (changed ? "new size" : "not change") + " left:" + left + " top:"
                + top + " right:" + right + " bottom:" + bottom);
        if (changed) {
            drawConfig.initPaints();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        drawConfig.viewWidth = getResources().getDisplayMetrics().widthPixels;
        drawConfig.viewHeight = getResources().getDisplayMetrics().heightPixels * 2 / 5;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(drawConfig.viewWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(drawConfig.viewHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // 记录点击的位置
            downPoint.x = (int) event.getX();
            downPoint.y = (int) event.getY();
            handleTouchDate(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            // Horizontal travel over 100 dp counts as a swipe: rightward means the previous month,
            // leftward the next. Vertical travel is ignored, and a swipe never changes the
            // selection.
            if (event.getX() - downPoint.x > dpToPx(100)) {
                listener.onPrevMonth();
            } else if (downPoint.x - event.getX() > dpToPx(100)) {
                listener.onNextMonth();
            } else {
                // downIndex ≥ 0 drops releases whose press landed on the header.
                if (downDate != null && downIndex >= 0) {
                    if (multiSelect) {
                        // Taps alternate. With a start and end on the 5th, a tap on the 2nd makes
                        // the range 2nd to 5th, a tap on the 9th makes it 5th to 9th, and either
                        // one notifies the listener. The next tap only resets start and end to
                        // itself, without notifying.
                        if (!rangeStartPending) {
                            if (downDate.before(selectedStartDate)) {
                                selectedEndDate = selectedStartDate;
                                selectedStartDate = downDate;
                            } else {
                                selectedEndDate = downDate;
                            }

                            rangeStartPending = true;
                            listener.onDateSelected(selectedStartDate, selectedEndDate, downDate);
                        } else {
                            selectedStartDate = selectedEndDate = downDate;
                            rangeStartPending = false;
                        }
                    } else {
                        selectedStartDate = selectedEndDate = downDate;
                        listener.onDateSelected(selectedStartDate, selectedEndDate, downDate);
                    }

                    invalidate();
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Copies the given strings; each must match the yyyy-MM-dd form exactly, with a zero-padded
     * month and day, to be ringed.
     */
    public void setAvailableDay(ArrayList<String> days) {
        availableDays.clear();
        availableDays.addAll(days);
        postInvalidate();
    }

    public void setCalendarData(Date date) {
        calendar.setTime(date);
        invalidate();
    }

    public void setOnCalendarListener(OnCalendarListener listener) {
        this.listener = listener;
    }

    public void setSelectMore(boolean selectMore) {
        multiSelect = selectMore;
    }
}
