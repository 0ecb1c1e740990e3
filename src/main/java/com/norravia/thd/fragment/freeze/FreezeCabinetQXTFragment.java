/*
 * Shows one freeze cabinet's temperature and humidity history as two line charts over a time
 * window. initView reads the cabinet id and an optional end time from the arguments and sets a
 * 24-hour window ending at that time, or at now, with seconds zeroed. loadData requests chart data
 * for that id and window, and FreezeCabinetQXTObserver feeds the reply to setupWDChart and
 * setupSDChart. The pick button chains two pickers: the start picker keeps its choice in tempDate
 * and opens the end picker, which checks the pair, rewrites the window and reloads. Both charts
 * share one layout: a line per non-empty series, dashed red limit lines, a padded y range and a
 * TipMarkerView tooltip.
 */
package com.norravia.thd.fragment.freeze;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.norravia.thd.R;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.FreezeCabinetQXInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FreezeCabinetQXTFragment extends BaseFragment {

    /**
     * Cabinet id sent with every chart request; set once in initView from the page arguments.
     */
    private int id;
    /**
     * Humidity chart, filled by setupSDChart; the observer reads this field directly to clear it
     * before each redraw.
     */
    LineChart sdChart;
    LineChart wdChart;

    /**
     * Window bounds in "yyyy-MM-dd HH:mm:ss" with seconds forced to "00"; both start empty and are
     * sent as they are by loadData.
     */
    private String startTime = "";
    private String endTime = "";

    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;
    /**
     * Start time chosen in the start picker, kept until the end picker confirms; only the end
     * picker's callback reads it.
     */
    private Date tempDate;

    @Override
    public void initView() {
        // The "page" argument must hold a PageData; its endTime may be empty, which means the
        // window ends now.
        FreezeCabinetListActivity.PageData data = (FreezeCabinetListActivity.PageData) getArguments().getSerializable("page");
        id = data.id;

        wdChart = getView().findViewById(R.id.wdChart);
        sdChart = getView().findViewById(R.id.sdChart);

        wdChart.setNoDataText("暂无温度数据");
        sdChart.setNoDataText("暂无湿度数据");
        wdChart.setNoDataTextColor(Color.GREEN);
        sdChart.setNoDataTextColor(Color.GREEN);

        // The last two characters of this pattern are the seconds, which lets the code below zero
        // them by replacing the final two characters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String endTime = data.endTime;
        if (TextUtils.isEmpty(endTime)) {
            Date date = new Date();
            // 86400000 ms is 24 hours, so the window starts one day before its end.
            startTime = sdf.format(new Date(date.getTime() - 86400000));
            this.endTime = sdf.format(date);
            // Cutting the last two characters and appending "00" drops the seconds, e.g.
            // "…12:34:56" becomes "…12:34:00".
            this.startTime = this.startTime.substring(0, this.startTime.length() - 2) + "00";
            this.endTime = this.endTime.substring(0, this.endTime.length() - 2) + "00";
        } else {
            try {
                // If the given end time doesn't parse, both fields stay empty and the first
                // request goes out with empty times.
                Date date = sdf.parse(endTime);
                startTime = sdf.format(new Date(date.getTime() - 86400000));
                this.endTime = endTime;
                this.startTime = this.startTime.substring(0, this.startTime.length() - 2) + "00";
                this.endTime = this.endTime.substring(0, this.endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Start picker callback: a past or present time is held in tempDate and the end picker
        // opens next, so a window is set only after both picks.
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            // Rejects any time after the current moment; the picker stays on screen so the user
            // can pick again.
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = date;
            // The end picker opens on the current end time, so a user changing only the start
            // keeps the old end.
            if (!TextUtils.isEmpty(this.endTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(this.endTime));
                    pickerEnd.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            pickerEnd.show();
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();

        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // The end must be strictly after the start; an equal time is rejected along with an
            // earlier one.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            // Both bounds are stored only after both checks pass, so a rejected end leaves the old
            // window in place.
            this.startTime = sdf.format(tempDate);
            this.endTime = sdf.format(date);
            this.startTime = this.startTime.substring(0, this.startTime.length() - 2) + "00";
            this.endTime = this.endTime.substring(0, this.endTime.length() - 2) + "00";
            refreshData();
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        // The pick button opens the start picker, preset to the current start; a second tap while
        // it is showing does nothing.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            if (pickerStart.isShowing()) {
                return;
            }

            if (!TextUtils.isEmpty(this.startTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(this.startTime));
                    pickerStart.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            pickerStart.show();
        });

        // The first load runs with the window computed above.
        loadData();
    }

    @Override
    protected void loadData() {
        HttpHelper.getApi()
                .getCabinetInfoChart(id, startTime, endTime)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FreezeCabinetQXTObserver(this));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_freeze_cabinet_qxt;
    }

    @Override
    protected void refreshData() {
        this.loadData();
    }

    /**
     * Builds the humidity chart from info: one green line per non-empty inner list of listTemp,
     * red dashed limit lines at rhHight and rhLower, and start and end time labels. A non-numeric
     * rh value throws out of this method before the chart is set.
     */
    final void setupSDChart(FreezeCabinetQXInfo info) {
        LineData lineData = new LineData();

        List<List<FreezeCabinetQXInfo.ListTempBean>> temps = info.listTemp;
        for (List<FreezeCabinetQXInfo.ListTempBean> tempBeans : temps) {
            if (tempBeans == null) {
                continue;
            }

            if (tempBeans.size() == 0) {
                continue;
            }

            // x runs 1, 2, 3… by position within the series, not by time, so all series start at x
            // = 1 and overlay each other.
            List<Entry> entries = new ArrayList<>(20);
            for (int i = 0; i < tempBeans.size(); i++) {
                FreezeCabinetQXInfo.ListTempBean bean = tempBeans.get(i);
                String rh = bean.rh;
                // An empty rh is plotted as 0; the marker still shows "--" for it because it reads
                // the raw bean.
                float fRh = TextUtils.isEmpty(rh) ? 0 : Float.parseFloat(rh);

                // The bean rides on the entry as its data, where TipMarkerView reads it back.
                entries.add(new Entry(i + 1, fRh, bean));
            }
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setColor(Color.GREEN);
            dataSet.setValueTextColor(Color.GREEN);
            dataSet.setCircleColor(Color.GREEN);
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSet.setDrawCircles(false);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawValues(false);
            lineData.addDataSet(dataSet);

        }

        sdChart.setData(lineData);

        XAxis xAxis = sdChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // X labels are blanked; the time range is shown instead by the two text views filled
        // further down.
        xAxis.setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return "";
            }
        });
        xAxis.setTextColor(Color.GREEN);

        YAxis leftAxis = sdChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setTextColor(Color.WHITE);
        // The previous load's limit lines go, so each load shows only its own two.
        leftAxis.removeAllLimitLines();

        YAxis rightYAxis = sdChart.getAxisRight();
        rightYAxis.setEnabled(false);

        Description description = sdChart.getDescription();
        description.setEnabled(true);
        description.setText("");
        description.setTextColor(Color.WHITE);

        sdChart.getLegend().setEnabled(false);

        sdChart.setDragEnabled(true);
        sdChart.setScaleEnabled(true);
        // Zoom works only along x; the y range set below stays fixed.
        sdChart.setScaleYEnabled(false);
        sdChart.setScaleXEnabled(true);

        sdChart.setDrawMarkers(true);
        sdChart.setMarker(new TipMarkerView(getActivity(), false));

        String rHightStr = info.rhHight;
        String rLowerStr = info.rhLower;
        // A parse failure anywhere here skips the rest of the block, so the limit lines, axis
        // range or time labels may be missing, but the data lines are still drawn.
        try {
            float rHight = Float.parseFloat(rHightStr);
            float rLower = Float.parseFloat(rLowerStr);

            // The label uses float text, so a limit of 80 shows as "80.0%RH".
            LimitLine highLine = new LimitLine(rHight, rHight + "%RH");
            highLine.setLineWidth(1f);
            highLine.setEnabled(true);
            highLine.setLineColor(Color.RED);
            highLine.setTextColor(Color.WHITE);
            highLine.enableDashedLine(5f, 10f, 0f);
            leftAxis.addLimitLine(highLine);

            LimitLine lowLine = new LimitLine(rLower, rLower + "%RH");
            lowLine.setLineWidth(1f);
            lowLine.setEnabled(true);
            lowLine.setTextColor(Color.WHITE);
            lowLine.setLineColor(Color.RED);
            lowLine.enableDashedLine(5f, 10f, 0f);
            leftAxis.addLimitLine(lowLine);

            float maxt = Float.parseFloat(info.maxRh);
            float mint = Float.parseFloat(info.minRh);
            // The range covers both the data extremes and the limits, padded by 10% of its span:
            // high 80, low 40, maxRh 85, minRh 35 gives 85 and 35, a span of 50, and an axis from
            // 30 to 90.
            float max = maxt > rHight ? maxt : rHight;
            float min = mint < rLower ? mint : rLower;

            float offset = max - min;

            leftAxis.setAxisMaximum(max + Math.abs(offset) * 0.1f);
            leftAxis.setAxisMinimum(min - Math.abs(offset) * 0.1f);

            String sTime = "";
            String eTime = "";
            // The labels take the first and last times of the first non-empty series only; if
            // there is none, both labels are set to empty text.
            for (List<FreezeCabinetQXInfo.ListTempBean> tempBeans : temps) {
                if (tempBeans == null) {
                    continue;
                }

                if (tempBeans.size() > 0) {
                    sTime = tempBeans.get(0).devTempDateTime;
                    eTime = tempBeans.get(tempBeans.size() - 1).devTempDateTime;
                    break;
                }
            }

            TextView startView = getView().findViewById(R.id.sdStartTime);
            TextView endView = getView().findViewById(R.id.sdEndTime);

            // Label size is given in pixels to match the axis text.
            startView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftAxis.getTextSize());
            endView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftAxis.getTextSize());
            startView.setText(sTime);
            endView.setText(eTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Redraws with the new data and settings.
        sdChart.invalidate();
    }

    /**
     * Same build as setupSDChart but from temp, with limit lines at tempHight and tempLower
     * labelled in ℃, a range from maxTemp and minTemp, and a temperature tooltip.
     */
    final void setupWDChart(FreezeCabinetQXInfo info) {
        LineData lineData = new LineData();

        List<List<FreezeCabinetQXInfo.ListTempBean>> temps = info.listTemp;
        for (List<FreezeCabinetQXInfo.ListTempBean> tempBeans : temps) {
            if (tempBeans == null) {
                continue;
            }

            if (tempBeans.size() == 0) {
                continue;
            }

            List<Entry> entries = new ArrayList<>(20);
            for (int i = 0; i < tempBeans.size(); i++) {
                FreezeCabinetQXInfo.ListTempBean bean = tempBeans.get(i);
                String temp = bean.temp;
                String rh = bean.rh;
                // An empty temp is plotted as 0; a non-numeric one throws out of this method.
                float fTemp = TextUtils.isEmpty(temp) ? 0 : Float.parseFloat(temp);

                entries.add(new Entry(i + 1, fTemp, bean));
            }
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setColor(Color.GREEN);
            dataSet.setValueTextColor(Color.GREEN);
            dataSet.setCircleColor(Color.GREEN);
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSet.setDrawCircles(false);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawValues(false);
            lineData.addDataSet(dataSet);

        }

        wdChart.setData(lineData);

        XAxis xAxis = wdChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return "";
            }
        });
        xAxis.setTextColor(Color.GREEN);

        YAxis leftAxis = wdChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setTextColor(Color.WHITE);
        // The previous load's limit lines go, so each load shows only its own two.
        leftAxis.removeAllLimitLines();

        YAxis rightYAxis = wdChart.getAxisRight();
        rightYAxis.setEnabled(false);

        Description description = wdChart.getDescription();
        description.setEnabled(true);
        description.setText("");
        description.setTextColor(Color.WHITE);

        wdChart.getLegend().setEnabled(false);

        wdChart.setDragEnabled(true);
        wdChart.setScaleEnabled(true);
        wdChart.setScaleYEnabled(false);
        wdChart.setScaleXEnabled(true);

        wdChart.setDrawMarkers(true);
        // true makes the tooltip show temperature instead of humidity.
        wdChart.setMarker(new TipMarkerView(getActivity(), true));

        String tempHightStr = info.tempHight;
        String tempLowerStr = info.tempLower;
        try {
            float tempHight = Float.parseFloat(tempHightStr);
            float tempLower = Float.parseFloat(tempLowerStr);

            LimitLine highLine = new LimitLine(tempHight, tempHight + "℃");
            highLine.setLineWidth(1f);
            highLine.setEnabled(true);
            highLine.setLineColor(Color.RED);
            highLine.setTextColor(Color.WHITE);
            highLine.enableDashedLine(5f, 10f, 0f);
            leftAxis.addLimitLine(highLine);

            LimitLine lowLine = new LimitLine(tempLower, tempLower + "℃");
            lowLine.setLineWidth(1f);
            lowLine.setEnabled(true);
            lowLine.setLineColor(Color.RED);
            lowLine.setTextColor(Color.WHITE);
            lowLine.enableDashedLine(5f, 10f, 0f);
            leftAxis.addLimitLine(lowLine);

            float maxt = Float.parseFloat(info.maxTemp);
            float mint = Float.parseFloat(info.minTemp);
            float max = maxt > tempHight ? maxt : tempHight;
            float min = mint < tempLower ? mint : tempLower;

            float offset = max - min;

            leftAxis.setAxisMaximum(max + Math.abs(offset) * 0.1f);
            leftAxis.setAxisMinimum(min - Math.abs(offset) * 0.1f);

            String sTime = "";
            String eTime = "";
            for (List<FreezeCabinetQXInfo.ListTempBean> tempBeans : temps) {
                if (tempBeans == null) {
                    continue;
                }

                if (tempBeans.size() > 0) {
                    sTime = tempBeans.get(0).devTempDateTime;
                    eTime = tempBeans.get(tempBeans.size() - 1).devTempDateTime;
                    break;
                }
            }

            TextView startView = getView().findViewById(R.id.wdStartTime);
            TextView endView = getView().findViewById(R.id.wdEndTime);

            startView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftAxis.getTextSize());
            endView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftAxis.getTextSize());
            startView.setText(sTime);
            endView.setText(eTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        wdChart.invalidate();
    }

    /**
     * Tooltip for a touched point, showing that point's date, time and value, read from the bean
     * attached to the entry.
     */
    static class TipMarkerView extends MarkerView {

        private TextView dateTv;
        private TextView dataTv;

        /**
         * true shows temp with ℃; false shows rh with %RH.
         */
        private boolean isWD;

        public TipMarkerView(Context context, boolean isWD) {
            super(context, R.layout.chart_marker_view);

            this.dataTv = findViewById(R.id.dataTv);
            this.dateTv = findViewById(R.id.dateTv);

            this.isWD = isWD;
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);

            // Both setup methods attach a ListTempBean to every entry, which this cast relies on.
            FreezeCabinetQXInfo.ListTempBean dataBean = (FreezeCabinetQXInfo.ListTempBean) e.getData();
            // devTempDateTime is split at the space into date and time, shown on two lines; a
            // value with no space would throw here.
            String[] dateParts = dataBean.devTempDateTime.split(" ");
            dateTv.setText(dateParts[0] + "\n" + dateParts[1]);
            if (isWD) {
                String temp = dataBean.temp;
                dataTv.setText(TextUtils.isEmpty(temp) ? "--" : (temp + "℃"));
            } else {
                String rh = dataBean.rh;
                dataTv.setText(TextUtils.isEmpty(rh) ? "--" : (rh + "%RH"));
            }
        }

        @Override
        public MPPointF getOffset() {
            // Centres the tooltip over the point and lifts it 30 px above its own height.
            return new MPPointF(-(getWidth() / 2), -getHeight() - 30);
        }
    }

}
