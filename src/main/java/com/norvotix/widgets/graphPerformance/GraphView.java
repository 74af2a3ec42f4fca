/*
 * Shows MeasurementRecord entries as a horizontally scrolling graph, with a bar sized by count and
 * a set of neighbouring weight heights for each point, scaled to the part in view. setData tidies
 * the entries with fillEntries and calls setUpGraph, but setUpGraph only builds GraphPoints and
 * the GraphAdapter once onSizeChanged has supplied a width, so setup can wait for layout. After
 * setup, scrolling, the zoom buttons and pinch gestures all lead to updateVisibleRange. It widens
 * the visible index range out to gap entries, takes the count and weight maxima over that range,
 * and rebuilds the points when the scale or range needs it. entries and points share indices, and
 * each bar is graphWidth / visibleCount wide.
 */
package com.norvotix.widgets.graphPerformance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;

import graph.GraphPoint;
import app.model.MeasurementRecord;
import app.resources.DimenRes;
import resources.IntegerIds;
import app.resources.ViewIds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GraphView extends RecyclerView {

    public ArrayList<MeasurementRecord> entries = new ArrayList<>();
    public ArrayList<GraphPoint> points = new ArrayList<>();
    public GraphAdapter graphAdapter;

    /**
     * barWidth is the bar width at zoom 1. graphWidth stays 0 until the first non-zero
     * onSizeChanged, and setUpGraph does nothing until then.
     */
    public int graphWidth = 0, graphHeight = 0, barWidth = getResources().getDimensionPixelSize(DimenRes.graphBarWidth);
    public boolean setupDone = false;
    /**
     * Holds the last applied range as [start, end) with end exclusive. The value [0, 0] means none
     * yet, which makes computeVisibleRange start from the tail.
     */
    public int[] visibleRange = new int[2];
    public float[] lastMaxValues = new float[4];
    // The range whose points were last built with lastMaxValues.
    public int[] builtRange = new int[2];
    /**
     * visibleCount is how many bars fit across graphWidth. timeUnit is used as a Calendar field
     * for add and get. scrollState is -1 until the first scroll event.
     */
    public int visibleCount = 10, seriesType, timeUnit, scrollState = -1;
    /**
     * Both limits are multiples of barWidth, used by the zoom buttons and the pinch handler.
     */
    public float minZoom, maxZoom;
    public float zoomScale = 1.0f;
    public ScaleGestureDetector scaleDetector;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxZoom = 2.0f;
        minZoom = getResources().getInteger(IntegerIds.screenType) == 1 ? 0.5f : 0.7f;
        initLayout();
    }

    private void initLayout() {
        graphHeight = getResources().getDimensionPixelSize(DimenRes.graphHeight);
        setLayoutManager(new SpeedyLinearLayoutManager(getContext(), HORIZONTAL, false));
        setItemAnimator(null);
    }

    private void setUpGraph(Context context) {
        // Both sizes must be known. graphHeight comes from a resource, and graphWidth comes only
        // from onSizeChanged.
        if (graphWidth <= 0 || graphHeight <= 0) return;

        float[] maxValues = computeMaxValues(0, entries.size());
        // A new data set starts with no points and no ranges left from an earlier one.
        points.clear();
        visibleRange = new int[2];
        builtRange = new int[2];
        buildPoints(maxValues, 0, entries.size());

        if (!points.isEmpty()) {
            // For example, 1080 px and 10 visible entries give items 108 px wide.
            int barSpacing = graphWidth / visibleCount;
            graphAdapter = new GraphAdapter(context, seriesType, points, timeUnit, barSpacing);

            setAdapter(graphAdapter);
            // Opens at the newest entry. computeVisibleRange mirrors this by taking the last
            // visibleCount entries while visibleRange is [0, 0].
            scrollToPosition(graphAdapter.getItemCount() - 1);
            addOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    scrollState = newState;

                    if(newState == RecyclerView.SCROLL_STATE_IDLE){
                        refreshRange();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // While flinging, the state is SETTLING, so the range is refreshed once
                    // scrolling goes idle rather than on every step.
                    if(scrollState == RecyclerView.SCROLL_STATE_DRAGGING){
                        refreshRange();
                    }
                }
            });

            // visibleRange was reset above, so this range is taken from the tail.
            updateVisibleRange();

            graphAdapter.setSelectionListener(new GraphAdapter.ItemFilter() {
                @Override
                public boolean onPositionSelected(int position) {
                    return false;
                }
            });

            // Stays false when no points were built, so a later resize can try setup again.
            setupDone = true;
        }
    }

    /**
     * Only count decides here, while isGapEntry needs both count and weight to be zero.
     */
    public final boolean hasValue(MeasurementRecord m) {
        return m.count > 0;
    }

    // Collapses runs of four or more empty entries into a "..." marker, then pads the
    // front with empty periods until there are at least visibleCount entries.
    public final void fillEntries() {
        if(entries != null) {
            ArrayList<MeasurementRecord> source = new ArrayList<>(entries);

            if (!source.isEmpty()) {
                entries.clear();

                // startEmpty and emptyCount describe the current run of empty entries.
                // startEmptyIndex turns true once something has been kept, so empty entries before
                // the first one with a value are never counted or kept.
                int startEmpty = -1;
                boolean startEmptyIndex = false;
                int emptyCount = 0;

                for (int i = 0; i < source.size(); i++) {
                    if (startEmptyIndex && !hasValue(source.get(i))) {
                        if (startEmpty == -1) startEmpty = i;
                        emptyCount++;
                    }

                    // A run is closed by an entry with a value or by the list end. At the end, the
                    // current entry may itself be the run's last empty.
                    if (hasValue(source.get(i)) || i == source.size() - 1) {
                        // Example: values at 0 and 7 with empties at 1 to 6 keep 1, then 2 marked
                        // "...", then 6 and 7, so six empties shrink to three.
                        if (emptyCount >= 4) {
                            entries.add(source.get(startEmpty));
                            entries.add(source.get(startEmpty + 1));
                            // The note is set on the record object itself, which the copied source
                            // list and the caller's list also hold.
                            entries.get(entries.size() - 1).setNote("...");
                            entries.add(source.get(startEmpty + emptyCount - 1));

                            // When the run ends the list, source.get(i) is the run's last empty,
                            // whose note matches, so it is not added twice.
                            if (!entries.get(entries.size() - 1).note.equalsIgnoreCase(source.get(i).note)) {
                                entries.add(source.get(i));
                            }
                        } else if (emptyCount > 0) {
                            for (int j = startEmpty; j < startEmpty + emptyCount; j++) {
                                entries.add(source.get(j));
                            }

                            // At the list end the run's last empty is i itself, so it is not added
                            // again.
                            if (startEmpty + emptyCount - 1 != i) {
                                entries.add(source.get(i));
                            }
                        } else {
                            entries.add(source.get(i));
                        }

                        startEmpty = -1;
                        emptyCount = 0;
                    }

                    if (!entries.isEmpty()) {
                        startEmptyIndex = true;
                    }
                }
            }
        }

        if(entries == null || entries.size() < visibleCount){
            if(entries == null){
                entries = new ArrayList<>();
            }

            ArrayList<MeasurementRecord> rawEntries = new ArrayList<>(entries);
            // With no entries, the current date is the reference.
            Date refDate = rawEntries.isEmpty() ? new Date() : rawEntries.get(0).date;
            Calendar calendarStart = AppUtils.getDefaultCalendar();
            Calendar calendarEnd = AppUtils.getDefaultCalendar();

            calendarStart.setTime(refDate);
            // With 4 entries and visibleCount 10, the start moves six units before the first
            // entry's date and is set to midnight. The end is one unit before that date, so the
            // ranges stop short of the real data.
            calendarStart.add(timeUnit, rawEntries.size() - visibleCount);
            calendarStart.set(Calendar.HOUR_OF_DAY, 0);
            calendarStart.set(Calendar.MINUTE, 0);
            calendarStart.set(Calendar.SECOND, 0);
            calendarEnd.setTime(refDate);
            calendarEnd.add(timeUnit, -1);

            // Dates reach AppUtils as yyyy-MM-dd strings in the US locale, whatever the device
            // locale. The weekly branch takes calendarStart directly.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String startDate = sdf.format(calendarStart.getTime());
            String endDate = sdf.format(calendarEnd.getTime());

            List<Date[]> ranges = timeUnit == Calendar.DAY_OF_MONTH ? AppUtils.getDateRangesDaily(startDate, endDate) :
                    timeUnit == Calendar.WEEK_OF_MONTH ? AppUtils.getWeekRanges(getContext(), calendarStart) :
                            AppUtils.getMonthRanges(startDate, endDate);
            entries.clear();

            for (Date[] range : ranges) {
                Calendar calendar = AppUtils.getDefaultCalendar();
                calendar.setTime(range[0]);

                // Calendar.MONTH counts from zero, so months get one added. Days and weeks use the
                // raw field value.
                String value = String.valueOf(timeUnit == Calendar.MONTH ? calendar.get(Calendar.MONTH) + 1 : calendar.get(timeUnit));
                MeasurementRecord newRecord = new MeasurementRecord(0, 0.0f, range[0], value);
                entries.add(newRecord);
            }

            // The generated placeholders come first, followed by the kept entries in their order.
            entries.addAll(rawEntries);
        }
    }


    /**
     * An entry with zero count and weight is a gap only if a neighbour is also empty. For an index
     * above 0 that neighbour is the previous entry, and for index 0 it is the next one.
     */
    public final boolean isGapEntry(int index) {
        if (entries.get(index).count == 0 && entries.get(index).weight == 0) {
            if (index - 1 >= 0 && index - 1 < entries.size()) {
                return entries.get(index - 1).count == 0 && entries.get(index - 1).weight == 0;
            }

            if (index + 1 < entries.size()) {
                return entries.get(index + 1).count == 0 && entries.get(index + 1).weight == 0;
            }
        }

        return false;
    }

    public final int[] computeVisibleRange(LinearLayoutManager layoutManager) {
        int[] range = new int[2];
        // The first call after setup uses the tail start, matching the scroll to the last item.
        range[0] = visibleRange[0] == 0 && visibleRange[1] == 0
                ? entries.size() - visibleCount
                : layoutManager.findFirstVisibleItemPosition();

        // findFirstVisibleItemPosition returns -1 when nothing is shown, and a list shorter than
        // visibleCount gives a negative tail start. Both clamp to 0.
        range[0] = Math.max(range[0], 0);

        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // Before layout the last visible position is -1, so the end falls back to start +
        // visibleCount + 1.
        range[1] = lastVisible > 0 ? lastVisible : range[0] + visibleCount + 1;
        range[1] = Math.min(entries.size(), range[1]);

        // Each edge moves outward until it reaches a gap entry or the list end. The start stops on
        // the gap itself, and the exclusive end stops just before it. For example, with empties at
        // 3 and 4, a start of 8 walks down to 4.
        if (range[0] > 0) {
            int i = range[0];
            while (i > 0 && !isGapEntry(i)) {
                range[0]--;
                i--;
            }
        }

        if (range[1] < entries.size()) {
            int j = range[1];
            while (j < entries.size() && !isGapEntry(j)) {
                range[1]++;
                j++;
            }
        }

        range[1] = Math.min(entries.size(), range[1]);

        return range;
    }

    public final float[] computeMaxValues(int start, int end) {
        // Slot 0 holds the largest count and slot 1 the largest weight. Both start at 0, so an
        // empty range gives zeros.
        float[] result = new float[2];

        for (int i = start; i < end; i++) {
            MeasurementRecord entry = entries.get(i);
            result[0] = Math.max(entry.count, result[0]);
            result[1] = Math.max(entry.weight, result[1]);
        }

        return result;
    }

    public final void buildPoints(float[] maxValues, int start, int end) {
        float topInset = getResources().getDimensionPixelSize(DimenRes.graphTopInset);
        float bottomInset = getResources().getDimensionPixelSize(DimenRes.graphBottomInset);
        // Example: graphHeight 200 with insets 20 and 30 gives a usable height of 150 and a
        // baseline at 170.
        float usableHeight = graphHeight - (topInset + bottomInset);
        float bottom = graphHeight - bottomInset;

        for (int i = start; i < end; i++) {
            MeasurementRecord prev = i - 1 >= 0 ? entries.get(i - 1) : entries.get(i);
            MeasurementRecord current = entries.get(i);
            MeasurementRecord next = i + 1 < entries.size() ? entries.get(i + 1) : entries.get(i);

            // If every count in the range is zero, 0/0 is NaN in float arithmetic, and the int
            // cast below turns it into a bar height of 0.
            float countRatio = current.count / maxValues[0];
            float prevWeight = maxValues[1] > 0 ? prev.weight / maxValues[1] : 0;
            float currentWeight = maxValues[1] > 0 ? current.weight / maxValues[1] : 0;
            float nextWeight = maxValues[1] > 0 ? next.weight / maxValues[1] : 0;

            int barHeight = (int) (countRatio * usableHeight);

            // Slots hold y positions from the top for the previous, current and next weight. A
            // ratio of 1 lands at topInset and 0 at the baseline. For example, a ratio of 0.4
            // gives 0.6 * 150 + 20 = 110.
            int[] heightAdjustments = new int[3];
            heightAdjustments[0] = (int) ((1 - prevWeight) * usableHeight + topInset);

            heightAdjustments[1] = (prev.note.contains("...") || next.note.contains("...")) ? 0 :
                    (int) ((1 - currentWeight) * usableHeight + topInset);

            heightAdjustments[2] = (int) ((1 - nextWeight) * usableHeight + topInset);

            // -1 marks a missing side, either the first or last entry, or the "..." entry itself.
            // A marker next door sends that side to graphHeight and the current height to the
            // baseline.
            if (i == 0) {
                heightAdjustments[0] = -1;
            } else if (prev.note.contains("...")) {
                heightAdjustments[0] = graphHeight;
            }

            if (current.note.contains("...")) {
                heightAdjustments[1] = -1;
            } else if (prev.note.contains("...") || next.note.contains("...")) {
                heightAdjustments[1] = (int) bottom;
            }

            if (i == entries.size() - 1) {
                heightAdjustments[2] = -1;
            } else if (next.note.contains("...")) {
                heightAdjustments[2] = graphHeight;
            }

            // setUpGraph builds every index from 0, so later sub-range builds replace points in
            // place. A replaced point also receives its old bar height and heights.
            if (i >= points.size()) {
                points.add(new GraphPoint(i, barHeight, heightAdjustments, current, barHeight, heightAdjustments));
            } else {
                int[] previousHeights = points.get(i).getHeights();
                points.set(i, new GraphPoint(i, barHeight, heightAdjustments, current, points.get(i).getBarHeight(), previousHeights));
            }
        }
    }

    public final void updateVisibleRange() {
        LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();

        if (lm != null && graphAdapter != null) {
            // Nothing is rebuilt while the widened range stays the same, so scroll steps inside
            // one stretch cost only the range computation.
            int[] range = computeVisibleRange(lm);

            if (visibleRange[0] != range[0] || visibleRange[1] != range[1]) {
                visibleRange[0] = range[0];
                visibleRange[1] = range[1];

                float[] maxValues = computeMaxValues(range[0], range[1]);

                // Points are rebuilt when the maxima change, or when the range reaches past the
                // points last built with them. lastMaxValues has four slots, but only the first
                // two are compared.
                if (lastMaxValues[0] != maxValues[0] || lastMaxValues[1] != maxValues[1]
                        || range[0] < builtRange[0] || range[1] > builtRange[1]) {
                    buildPoints(maxValues, range[0], range[1]);
                    graphAdapter.updateItems(points);
                    lastMaxValues = maxValues;
                    // After a new data set, builtRange is [0, 0], so the first update with a
                    // non-empty range always rebuilds.
                    builtRange = range;
                }
            }
        }
    }

    private void refreshRange() {
        updateVisibleRange();
    }

    public void setData(int type, ArrayList<MeasurementRecord> records, LinearLayout root, int timeUnit) {
        seriesType = type;
        // The caller's list is stored itself, not copied, so fillEntries rewrites that same list.
        entries = records;
        this.timeUnit = timeUnit;
        fillEntries();
        // Before the first layout this returns early, and onSizeChanged runs setup later.
        setUpGraph(getContext());

        // The two buttons are optional. A missing one simply gets no listener.
        LinearLayout leftBtn = root.findViewById(ViewIds.graphZoomIn);
        LinearLayout rightBtn = root.findViewById(ViewIds.graphZoomOut);

        if (leftBtn != null) {
            leftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zoom in brings fewer, wider bars. For example, 1080 px, a 48 px bar and
                    // maxZoom 2 allow visibleCount to drop to 11.
                    int newVisibleCount = (int) (graphWidth / (barWidth * maxZoom));
                    if (graphAdapter != null && visibleCount > newVisibleCount) {
                        visibleCount = visibleCount - 1;

                        int newBarWidth = graphWidth / visibleCount;
                        graphAdapter.setItemWidth(newBarWidth);
                        refreshRange();
                        // zoomScale is kept in step with the buttons, so a later pinch continues
                        // from this zoom.
                        zoomScale = newBarWidth / (float) barWidth;
                    }
                }
            });
        }

        if (rightBtn != null) {
            rightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zoom out brings more, narrower bars. With minZoom 0.5 the same sizes allow
                    // up to 45.
                    int newVisibleCount = (int) (graphWidth / (barWidth * minZoom));
                    if (graphAdapter != null && visibleCount < newVisibleCount) {
                        visibleCount = visibleCount + 1;

                        int newBarWidth = graphWidth / visibleCount;
                        graphAdapter.setItemWidth(newBarWidth);
                        refreshRange();
                        zoomScale = newBarWidth / (float) barWidth;
                    }
                }
            });
        }

        scaleDetector = new ScaleGestureDetector(getContext(), new PinchZoomListener());
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scaleDetector.onTouchEvent(motionEvent);
                // Returning false lets RecyclerView still scroll on the same touch events that the
                // detector reads.
                return false;
            }
        };

        setOnTouchListener(touchListener);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass receives the fixed graphHeight instead of h.
        super.onSizeChanged(w, graphHeight, oldw, oldh);

        if (w == 0 || graphWidth == w) {
            return;
        }

        graphWidth = w;
        // For example, 1080 px and a 48 px bar give 22 visible bars.
        visibleCount = graphWidth / barWidth;

        if (!entries.isEmpty() && !setupDone) {
            setUpGraph(getContext());
        }
    }

    public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale calls.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            zoomScale *= scaleFactor;

            if (zoomScale > maxZoom) {
                zoomScale = maxZoom;
            } else if (zoomScale < minZoom) {
                zoomScale = minZoom;
            }

            // For example, a 48 px bar at zoom 1.5 becomes 72 px, and 1080 / 72 gives 15 bars.
            int newBarWidth = (int) (barWidth * zoomScale);
            int newVisibleCount = graphWidth / newBarWidth;

            // The adapter changes only when the whole-bar count changes, while zoomScale keeps
            // accumulating in between.
            if (newVisibleCount != visibleCount) {
                visibleCount = newVisibleCount;
                graphAdapter.setItemWidth(newBarWidth);
                refreshRange();
            }

            return true;
        }
    }
}
