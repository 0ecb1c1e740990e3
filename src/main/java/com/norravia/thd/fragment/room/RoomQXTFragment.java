/*
 * Shows a room's temperature and humidity history as two line charts over a selectable time
 * window. initView reads the room id from the "page" argument and sets a default window of the 24
 * hours before the page's end time, or before now. It then wires two time pickers and calls
 * loadData. loadData requests the chart data off the main thread and hands it to RoomInfoObserver,
 * which calls setupWDChart and setupSDChart on the main thread. The pickers run in order, start
 * then end, sharing tempDate, and a valid end choice rewrites startTime and endTime and reloads.
 */
package com.norravia.thd.fragment.room;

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
import com.norravia.thd.activity.RoomListActivity;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.RoomQXInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RoomQXTFragment extends BaseFragment {

    private TimePickerView pickerStart; // 开始时间、选择器
    private TimePickerView pickerEnd; // 结束时间、选择器
    /**
     * Both bounds are sent to the API as yyyy-MM-dd HH:mm:ss text with the seconds forced to 00;
     * they stay empty if the page's end time cannot be parsed.
     */
    private String startTime = "";
    private String endTime = "";
    private int id; // 仓库ID
    /**
     * Set by the start picker when a start is accepted, and read by the end picker to reject ends
     * at or before it.
     */
    private Date tempDate; // 开始时间Date

    /**
     * Package-private so RoomInfoObserver can clear them before each redraw.
     */
    LineChart wdChart;
    LineChart sdChart;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_room_qxt;
    }

    @Override
    public void initView() {
        RoomListActivity.PageData pageData = (RoomListActivity.PageData) getArguments().getSerializable("page");
        id = pageData.id;
        wdChart = getView().findViewById(R.id.wdChart);
        sdChart = getView().findViewById(R.id.sdChart);
        wdChart.setNoDataText("暂无温度数据");
        sdChart.setNoDataText("暂无湿度数据");
        wdChart.setNoDataTextColor(Color.GREEN);
        sdChart.setNoDataTextColor(Color.GREEN);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String e = pageData.endTime;
        if (TextUtils.isEmpty(e)) { // 空 就以当前时间为基准进行偏移一天
            Date date = new Date();
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which still fits in an int.
            Date start = new Date(date.getTime() - 24 * 60 * 60 * 1000);
            startTime = sdf.format(start);
            endTime = sdf.format(date);
            // Replacing the last two characters zeroes the seconds, e.g. "... 14:37:52" becomes
            // "... 14:37:00", which matches pickers that hide seconds.
            startTime =  startTime.substring(0, startTime.length() - 2) + "00";
            endTime =  endTime.substring(0, endTime.length() - 2) + "00";
        } else {  // 以e为基准 偏移一天
            try {
                Date parse = sdf.parse(e);
                Date start = new Date(parse.getTime() - 24 * 60 * 60 * 1000);
                startTime = sdf.format(start);
                // The given end is reused as text; only its seconds are zeroed.
                endTime = e;

                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        // The lambda's tempDate parameter shadows the field; it is copied into this.tempDate only
        // after it passes the future-time check.
        pickerStart = new TimePickerBuilder(getActivity(), (tempDate, v1) -> {
            if (tempDate.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            this.tempDate = tempDate;
            if (!TextUtils.isEmpty(endTime)) {  // 结束时间选择器默认显示当前结束时间
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTime(sdf.parse(endTime));
                    pickerEnd.setDate(c);
                } catch (ParseException ee) {
                    ee.printStackTrace();
                }
            }
            // The end picker is opened only from here, so tempDate is already set when its
            // callback runs.
            pickerEnd.show();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();


        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // An end equal to the start is rejected too.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            // The window changes only after both picks pass, so an end that is rejected leaves the
            // previous window in place.
            startTime = sdf.format(tempDate);
            endTime = sdf.format(date);
            startTime =  startTime.substring(0, startTime.length() - 2) + "00";
            endTime =  endTime.substring(0, endTime.length() - 2) + "00";
            refreshData();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            // Guards against opening the start picker twice from repeated taps.
            if (pickerStart.isShowing()) return;
            if (!TextUtils.isEmpty(startTime)) {  // 开始时间选择器默认显示当前开始时间
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTime(sdf.parse(startTime));
                    pickerStart.setDate(c);
                } catch (ParseException ee) {
                    ee.printStackTrace();
                }
            }
            pickerStart.show();
        });
        // The first load uses the default window computed above.
        loadData();
    }

    @Override
    protected void loadData() {
        // The request runs on the io scheduler, and results are observed on the main thread
        // because RoomInfoObserver writes to views.
        HttpHelper.getApi()
                .getRoomInfoChart(id, startTime, endTime)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RoomInfoObserver(this));
    }

    @Override
    protected void refreshData() {
        // A refresh simply requests again with the current startTime and endTime.
        loadData();
    }

    // 设置数据
    final void setupWDChart(RoomQXInfo info) {
        // Builds one green curve per non-empty inner list of info.listTemp and plots bean.temp. It
        // adds red dashed limit lines at tempHight and tempLower, then fits the y-axis to cover
        // both the data extremes and the limits.
        LineData lineData = new LineData();
        List<List<RoomQXInfo.ListTempBean>> listTemp = info.listTemp;
        for (List<RoomQXInfo.ListTempBean> list : listTemp) {
            if (list == null || list.size() == 0) continue;
            List<Entry> entrys = new ArrayList<>(10 * 2);
            for (int i = 0; i < list.size(); i++) {
                RoomQXInfo.ListTempBean bean = list.get(i);
                String data = bean.temp;
                // X is the 1-based index within its own list, so all series share the same x range
                // and overlay. An empty temp plots as 0, while a non-numeric one throws out of
                // this method to the caller. The bean is stored as entry data for TipMarkerView.
                Entry entry = new Entry(i + 1, TextUtils.isEmpty(data) ? 0 : Float.parseFloat(data), bean);
                entrys.add(entry);
            }
            LineDataSet dataSet = new LineDataSet(entrys, "");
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
        // X labels are blanked; the window's first and last timestamps are shown in the
        // wdStartTime and wdEndTime views instead.
        xAxis.setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return "";
            }
        });
        xAxis.setTextColor(Color.GREEN);
        YAxis yAxis = wdChart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawLabels(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setTextColor(Color.WHITE);
        wdChart.getAxisRight().setEnabled(false);

        wdChart.getDescription().setEnabled(true);
        wdChart.getDescription().setText("");
        wdChart.getDescription().setTextColor(Color.WHITE);
        wdChart.getLegend().setEnabled(false); // 隐藏图例
        wdChart.setDragEnabled(true); // 设置是否可以拖动
        wdChart.setScaleEnabled(true); // 设置缩放
        wdChart.setScaleYEnabled(false); // 设置Y轴缩放。
        wdChart.setScaleXEnabled(true);
        wdChart.setDrawMarkers(true); // 显示标记
        // true makes the marker show temperature in ℃.
        TipMarkerView tipMarkerView = new TipMarkerView(getActivity(), true);
        wdChart.setMarker(tipMarkerView);
        String tempHight = info.tempHight;
        String tempLower = info.tempLower;
        // Old limit lines are removed before the try, so a refresh does not stack them even if the
        // parsing below fails.
        yAxis.removeAllLimitLines();
        // If tempHight, tempLower, maxTemp or minTemp is not numeric, the rest of this block is
        // skipped. Limit lines may be partly added, the axis range and time labels keep their old
        // state, and the chart is still invalidated.
        try {
            float yMax = Float.parseFloat(tempHight);
            float yMin = Float.parseFloat(tempLower);
            LimitLine yMaxLimitLine = new LimitLine(yMax, yMax + "℃");
            yMaxLimitLine.setLineWidth(1);
            yMaxLimitLine.setEnabled(true);
            yMaxLimitLine.setLineColor(Color.RED);
            yMaxLimitLine.setTextColor(Color.WHITE);
            yMaxLimitLine.enableDashedLine(5, 10, 0);
            yAxis.addLimitLine(yMaxLimitLine);
            LimitLine yMinLimitLine = new LimitLine(yMin, yMin + "℃");
            yMinLimitLine.setLineWidth(1);
            yMinLimitLine.setEnabled(true);
            yMinLimitLine.setLineColor(Color.RED);
            yMinLimitLine.setTextColor(Color.WHITE);
            yMinLimitLine.enableDashedLine(5, 10, 0);
            yAxis.addLimitLine(yMinLimitLine);

            float max = Float.parseFloat(info.maxTemp);
            float min = Float.parseFloat(info.minTemp);

            // 设置Y轴最大值 最小值，上下各留出 10% 的余量
            max = max > yMax ? max : yMax;
            min = min < yMin ? min : yMin;
            // Example: maxTemp 28, tempHight 30, minTemp 12 and tempLower 10 give max 30, min 10
            // and a span of 20, so the axis runs from 8 to 32.
            float proportion = max - min;
            yAxis.setAxisMaximum(max + Math.abs(proportion) * 0.1f);
            yAxis.setAxisMinimum(min - Math.abs(proportion) * 0.1f);


            String start = "";
            String end = "";
            // The start and end labels come from the first non-empty series only.
            for (List<RoomQXInfo.ListTempBean> list : listTemp) {
                if (list == null || list.size() <= 0) continue;
                start = list.get(0).devTempDateTime;
                end = list.get(list.size() - 1).devTempDateTime;
                break;
            }
            TextView startTv = getView().findViewById(R.id.wdStartTime);
            TextView endTv = getView().findViewById(R.id.wdEndTime);
            // The labels take the y-axis label size, which getTextSize returns in pixels.
            startTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, yAxis.getTextSize());
            endTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, yAxis.getTextSize());
            startTv.setText(start);
            endTv.setText(end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        wdChart.invalidate();
    }


    // 设置数据
    final void setupSDChart(RoomQXInfo info) {
        // Same construction as setupWDChart, but it plots bean.rh against rhHight/rhLower and
        // maxRh/minRh, labels with %RH and writes to the sd time views.
        LineData lineData = new LineData();
        List<List<RoomQXInfo.ListTempBean>> listTemp = info.listTemp;
        for (List<RoomQXInfo.ListTempBean> list : listTemp) {
            if (list == null || list.size() == 0) continue;
            List<Entry> entrys = new ArrayList<>(10 * 2);
            for (int i = 0; i < list.size(); i++) {
                RoomQXInfo.ListTempBean bean = list.get(i);
                String data = bean.rh;
                Entry entry = new Entry(i + 1, TextUtils.isEmpty(data) ? 0 : Float.parseFloat(data), bean);
                entrys.add(entry);
            }
            LineDataSet dataSet = new LineDataSet(entrys, "");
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
        xAxis.setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return "";
            }
        });
        xAxis.setTextColor(Color.GREEN);
        YAxis yAxis = sdChart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawLabels(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setTextColor(Color.WHITE);
        sdChart.getAxisRight().setEnabled(false);

        sdChart.getDescription().setEnabled(true);
        sdChart.getDescription().setText("");
        sdChart.getDescription().setTextColor(Color.WHITE);
        sdChart.getLegend().setEnabled(false); // 隐藏图例
        sdChart.setDragEnabled(true); // 设置是否可以拖动
        sdChart.setScaleEnabled(true); // 设置缩放
        sdChart.setScaleYEnabled(false); // 设置Y轴缩放。
        sdChart.setScaleXEnabled(true);
        sdChart.setDrawMarkers(true); // 显示标记
        // false makes the marker show humidity in %RH.
        TipMarkerView tipMarkerView = new TipMarkerView(getActivity(), false);
        sdChart.setMarker(tipMarkerView);
        String rhLower = info.rhLower;
        String rhHight = info.rhHight;
        yAxis.removeAllLimitLines();
        // A parse failure here skips the rest of the block, as in setupWDChart.
        try {
            float yMax = Float.parseFloat(rhHight);
            float yMin = Float.parseFloat(rhLower);
            LimitLine yMaxLimitLine = new LimitLine(yMax, yMax + "%RH");
            yMaxLimitLine.setLineWidth(1);
            yMaxLimitLine.setEnabled(true);
            yMaxLimitLine.setLineColor(Color.RED);
            yMaxLimitLine.setTextColor(Color.WHITE);
            yMaxLimitLine.enableDashedLine(5, 10, 0);
            yAxis.addLimitLine(yMaxLimitLine);
            LimitLine yMinLimitLine = new LimitLine(yMin, yMin + "%RH");
            yMinLimitLine.setLineWidth(1);
            yMinLimitLine.setEnabled(true);
            yMinLimitLine.setTextColor(Color.WHITE);
            yMinLimitLine.setLineColor(Color.RED);
            yMinLimitLine.enableDashedLine(5, 10, 0);
            yAxis.addLimitLine(yMinLimitLine);

            float max = Float.parseFloat(info.maxRh);
            float min = Float.parseFloat(info.minRh);

            // 设置上下浮动
            max = max > yMax ? max : yMax;
            min = min < yMin ? min : yMin;
            // Example: maxRh 70, rhHight 80, minRh 40 and rhLower 30 give a span of 50 and an axis
            // from 25 to 85.
            float proportion = max - min;
            yAxis.setAxisMaximum(max + Math.abs(proportion) * 0.1f);
            yAxis.setAxisMinimum(min - Math.abs(proportion) * 0.1f);

            String start = "";
            String end = "";
            for (List<RoomQXInfo.ListTempBean> list : listTemp) {
                if (list == null || list.size() <= 0) continue;
                start = list.get(0).devTempDateTime;
                end = list.get(list.size() - 1).devTempDateTime;
                break;
            }
            TextView startTv = getView().findViewById(R.id.sdStartTime);
            TextView endTv = getView().findViewById(R.id.sdEndTime);
            startTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, yAxis.getTextSize());
            endTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, yAxis.getTextSize());
            startTv.setText(start);
            endTv.setText(end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sdChart.invalidate();
    }

    /**
     * Popup drawn at a highlighted point. It reads the ListTempBean stored as entry data, so it
     * works only with entries built by the setup methods.
     */
    static class TipMarkerView extends MarkerView {

        /**
         * Selects temperature (true) or humidity (false) text.
         */
        private boolean isWD;
        private TextView dataTv;
        private TextView dateTv;

        public TipMarkerView(Context context, boolean isWD) {
            super(context, R.layout.chart_marker_view);
            this.isWD = isWD;
            dataTv = findViewById(R.id.dataTv);
            dateTv = findViewById(R.id.dateTv);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);
            RoomQXInfo.ListTempBean bean = (RoomQXInfo.ListTempBean) e.getData();
            // devTempDateTime must contain a space; the part before it goes on the first line and
            // the part after it on the second.
            String[] split = bean.devTempDateTime.split(" ");
            StringBuilder sb = new StringBuilder();
            sb.append(split[0]).append("\n").append(split[1]);
            dateTv.setText(sb.toString());
            if (isWD) {
                // An empty reading shows "--" with no unit.
                dataTv.setText(TextUtils.isEmpty(bean.temp) ? "--" : bean.temp + "℃");
            } else {
                dataTv.setText(TextUtils.isEmpty(bean.rh) ? "--" : bean.rh + "%RH");
            }
        }

        @Override
        public MPPointF getOffset() {
            // Centres the marker horizontally on the point and lifts it by its own height plus 30
            // px; getWidth() / 2 is integer division.
            return new MPPointF(-(getWidth() / 2), -getHeight() - 30);
        }
    }
}
