/*
 * Shows one device's temperature and humidity history as two line charts over a time window, with
 * the highest and lowest values and the alarm thresholds. initView reads the fragment arguments
 * and derives a 24-hour window with seconds set to 00. It then wires a start picker that opens an
 * end picker, and makes the first loadData call. loadData requests the chart data for that window
 * and, on code 200, fills the min/max labels and builds one Entry per reading. It passes those
 * entries to setupWDChart and setupSDChart, which set axes, limit lines, y range and a
 * TipMarkerView that reads the reading back from the highlighted entry. Confirming an end time
 * rewrites startTime and endTime and reloads through refreshData.
 */
package com.norravia.thd.fragment.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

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
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.EquipViewShowVo;
import com.norravia.thd.http.info.RecordQXTInfo;
import com.norravia.thd.util.StrNullUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecorderQXTFragment extends BaseFragment {

    LineChart wdChart;

    LineChart sdChart;

    private String time; //接受一个时间作为结束时间默认往前一天 传递的时间格式是: yyyy-MM-dd HH:mm:ss

    private String devNum;

    private String imei;

    /**
     * Window bounds sent with every request, in yyyy-MM-dd HH:mm:ss with seconds forced to 00;
     * initView sets them first and only the end picker's callback replaces them later.
     */
    private String startTime = "";

    private String endTime = "";

    private TimePickerView pickerStart;//开始时间

    private TimePickerView pickerEnd;//结束时间

    /**
     * Start time picked in pickerStart, held until pickerEnd's callback checks the end time
     * against it; pickerEnd is only opened from pickerStart's callback, right after this is set.
     */
    private Date tempDate;

    @SuppressLint("SimpleDateFormat")
    @Override
    public void initView() {
        // Expects the fragment to be created with arguments carrying devNum, imei and optionally
        // time.
        Bundle arguments = getArguments();
        devNum = arguments.getString("devNum");
        imei = arguments.getString("imei");
        time = arguments.getString("time");

        wdChart = getView().findViewById(R.id.wdChart);
        sdChart = getView().findViewById(R.id.sdChart);
        wdChart.setNoDataText("暂无温度数据");
        sdChart.setNoDataText("暂无湿度数据");
        wdChart.setNoDataTextColor(Color.GREEN);
        sdChart.setNoDataTextColor(Color.GREEN);

        // One formatter shared by every lambda below; its pattern ends in two seconds digits,
        // which the substring steps rely on.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (TextUtils.isEmpty(time)) {
            Date d = new Date();
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, and fits in an int, so the start is
            // exactly 24 hours before now.
            startTime = format.format(new Date(d.getTime() - 1000 * 60 * 60 * 24));
            endTime = format.format(d);

            // Replaces the last two characters (the seconds) with "00", so a value ending 08:15:47
            // becomes 08:15:00, matching the pickers, which have no seconds column.
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";

        } else {
            try {
                // If time cannot be parsed, the exception is only printed and startTime and
                // endTime stay empty, so the first loadData call sends empty bounds.
                Date d = format.parse(time);
                startTime = format.format(new Date(d.getTime() - 1000 * 60 * 60 * 24));
                // The end is the passed string itself, not reformatted, so its own last two
                // characters are what get replaced.
                endTime = time;
                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Confirming a start only stores it in tempDate and opens pickerEnd preset to the current
        // end; the window changes only after the end is confirmed too.
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            // Compared with the clock at the moment of confirming, not when the picker opened.
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            tempDate = date;

            if (!TextUtils.isEmpty(endTime)) {
                try {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(format.parse(endTime));
                    // pickerEnd is assigned below before this callback can run, because the
                    // callback only fires after the button has shown pickerStart.
                    pickerEnd.setDate(instance);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            pickerEnd.show();

        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")//默认设置为年月日时分秒
                .build();

        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            // An end equal to the start is rejected as well, so the window is always longer than
            // zero; when rejected, both bounds keep their old values.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }

            // Both bounds change together here, and only after both checks pass, so a cancelled or
            // rejected end pick never leaves a half-updated window.
            startTime = format.format(tempDate);
            endTime = format.format(date);

            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";

            refreshData();

        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")//默认设置为年月日时分秒
                .build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        // Presets pickerStart to the current start before showing it; the isShowing check keeps a
        // second tap from reopening it.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            if (pickerStart.isShowing()) return;

            if (!TextUtils.isEmpty(startTime)) {
                try {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(format.parse(startTime));
                    pickerStart.setDate(instance);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            pickerStart.show();
        });

        // First request, using the window derived above.
        loadData();

    }

    @Override
    protected void loadData() {
        // Runs the request on the io scheduler and delivers results on the main thread, where the
        // views and charts are touched; the group code comes from the logged-in user.
        HttpHelper.getApi().getDevInfoTempDataChart("", devNum, imei, App.getUserInfo().groupCode, startTime, endTime)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<RecordQXTInfo>>() {
                    @Override
                    public void onNext(BaseInfo<RecordQXTInfo> recordQXTInfoBaseInfo) {
                        // Any code other than 200 is turned into an ApiException with the server
                        // message and sent through onError, so it reaches httpError like a
                        // transport failure.
                        if (recordQXTInfoBaseInfo.code == 200) {

                            // A null list returns before any label or chart is touched, so the
                            // previous results stay on screen; an empty list goes on and yields
                            // empty charts.
                            if (recordQXTInfoBaseInfo.data.listTemp == null) return;

                            List<RecordQXTInfo.ListTempBean> infos = recordQXTInfoBaseInfo.data.listTemp;

                            String maxTemp = recordQXTInfoBaseInfo.data.maxTemp;
                            String minTemp = recordQXTInfoBaseInfo.data.minTemp;
                            String maxRh = recordQXTInfoBaseInfo.data.maxRh;
                            String minRh = recordQXTInfoBaseInfo.data.minRh;
                            EquipViewShowVo equipViewShowVo = recordQXTInfoBaseInfo.data.equipViewShowVo;

                            TextView maxTemp_tv = getView().findViewById(R.id.maxTv);
                            TextView minTemp_tv = getView().findViewById(R.id.minTv);
                            TextView maxRh_tv = getView().findViewById(R.id.maxRhTv);
                            TextView minRh_tv = getView().findViewById(R.id.minRhTv);

                            TextView maxTemp_tv_name = getView().findViewById(R.id.maxTv_name);
                            TextView minTemp_tv_name = getView().findViewById(R.id.minTv_name);
                            TextView maxRh_tv_name = getView().findViewById(R.id.maxRhTv_name);
                            TextView minRh_tv_name = getView().findViewById(R.id.minRhTv_name);

                            // The unit is appended even when the value falls back to the "--"
                            // placeholder.
                            maxTemp_tv.setText(StrNullUtil.emptyToTarget(maxTemp, "--") + equipViewShowVo.currentTempDataUnit);
                            minTemp_tv.setText(StrNullUtil.emptyToTarget(minTemp, "--") + equipViewShowVo.currentTempDataUnit);
                            maxRh_tv.setText(StrNullUtil.emptyToTarget(maxRh, "--") + equipViewShowVo.currentRhDataUnit);
                            minRh_tv.setText(StrNullUtil.emptyToTarget(minRh, "--") + equipViewShowVo.currentRhDataUnit);

                            maxTemp_tv_name.setText("最高" + equipViewShowVo.currentTempTitle);
                            minTemp_tv_name.setText("最低" + equipViewShowVo.currentTempTitle);
                            maxRh_tv_name.setText("最高" + equipViewShowVo.currentRhTitle);
                            minRh_tv_name.setText("最低" + equipViewShowVo.currentRhTitle);

                            // Clears the old data before new entries are set; limit lines are
                            // removed separately in the setup methods.
                            wdChart.clear();
                            sdChart.clear();

                            List<Entry> wdEntryList = new ArrayList<>(20);
                            List<Entry> sdEntryList = new ArrayList<>(20);
                            // Both lists get one entry per reading at the same x, so index i lines
                            // up across the two charts.
                            for (int i = 0; i < infos.size(); i++) {
                                RecordQXTInfo.ListTempBean bean = infos.get(i);
                                String temperature = bean.temp;
                                String humidity = bean.rh;

                                // X is 1-based: three readings sit at x = 1, 2, 3.
                                int index = i + 1;
                                // An empty reading is plotted as 0, not skipped. The bean is
                                // attached as entry data so TipMarkerView can show its time and
                                // raw text.
                                wdEntryList.add(new Entry(index, TextUtils.isEmpty(temperature) ? 0 : Float.parseFloat(temperature), bean));
                                sdEntryList.add(new Entry(index, TextUtils.isEmpty(humidity) ? 0 : Float.parseFloat(humidity), bean));
                            }

                            // Both setups receive the same RecordQXTInfo; each reads its own
                            // threshold and extreme fields from it.
                            setupWDChart(wdEntryList, recordQXTInfoBaseInfo.data, equipViewShowVo);
                            setupSDChart(sdEntryList, recordQXTInfoBaseInfo.data, equipViewShowVo);

                        } else {
                            onError(new ApiException(recordQXTInfoBaseInfo.msg));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds the humidity chart. Dataset and axis styling come first. Inside the try it adds the
     * rhHight/rhLower limit lines, sets the y range and fills the time labels. An exception there
     * is printed and skips the rest of the try block, but the chart is still redrawn.
     */
    final void setupSDChart(List<Entry> entryList, RecordQXTInfo recordQXTInfo, EquipViewShowVo equipViewShowVo) {
        List<RecordQXTInfo.ListTempBean> listTemp = recordQXTInfo.listTemp;
        LineDataSet lineDataSet = new LineDataSet(entryList, "");
        LineData data = new LineData(lineDataSet);
        sdChart.setData(data);
        lineDataSet.setColor(Color.GREEN);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setDrawFilled(false);
        lineDataSet.setFillDrawable(ActivityCompat.getDrawable(getActivity(), R.drawable.bg_zx_wd));
        lineDataSet.setValueTextColor(Color.GREEN);
        lineDataSet.setCircleColor(Color.GREEN);
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);//LINEAR直线 CUBIC_BEZIER曲线
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawValues(false);

        XAxis xAxis = sdChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // One forced label per point, but the formatter below returns "" for each, so the x axis
        // shows no text; the first and last times go into the TextViews instead.
        xAxis.setLabelCount(entryList.size(), true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return "";
            }
        });
        xAxis.setTextColor(Color.GREEN);

        YAxis axisLeft = sdChart.getAxisLeft();
        axisLeft.setDrawGridLines(false);
        axisLeft.setDrawLabels(true);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setTextColor(Color.WHITE);
        // The chart's clear() keeps limit lines, so those of an earlier load go first.
        axisLeft.removeAllLimitLines();

        sdChart.getAxisRight().setEnabled(false);

        sdChart.getDescription().setEnabled(true);
        sdChart.getDescription().setText("");
        sdChart.getDescription().setTextColor(Color.WHITE);

        sdChart.getLegend().setEnabled(false);

        sdChart.setDragEnabled(true);//启用拖动手势
        sdChart.setScaleEnabled(true);//启用缩放
        sdChart.setScaleYEnabled(false);//禁止拖动y轴缩放
        sdChart.setScaleXEnabled(true);//x轴缩放

        sdChart.setDrawMarkers(true);
        // false makes the marker show the humidity value and unit.
        sdChart.setMarker(new TipMarkerView(getActivity(), false, equipViewShowVo));

        String rhLower = recordQXTInfo.rhLower;
        String rhHight = recordQXTInfo.rhHight;

        try {
            // An empty threshold becomes 0, so a limit line is drawn at 0 and the y range
            // stretches to include 0.
            float maxRh = Float.parseFloat(StrNullUtil.emptyToTarget(rhHight, "0"));
            float minRh = Float.parseFloat(StrNullUtil.emptyToTarget(rhLower, "0"));

            LimitLine highLine = new LimitLine(maxRh, maxRh + equipViewShowVo.currentRhDataUnit);
            highLine.setLineWidth(1f);
            highLine.setEnabled(true);
            highLine.setLineColor(Color.RED);
            highLine.setTextColor(Color.WHITE);
            highLine.enableDashedLine(5, 10, 0);
            axisLeft.addLimitLine(highLine);

            LimitLine lowLine = new LimitLine(minRh, minRh + equipViewShowVo.currentRhDataUnit);
            lowLine.setLineWidth(1f);
            lowLine.setEnabled(true);
            lowLine.setTextColor(Color.WHITE);
            lowLine.setLineColor(Color.RED);
            lowLine.enableDashedLine(5, 10, 0);
            axisLeft.addLimitLine(lowLine);

            String rh_max = recordQXTInfo.maxRh;
            String rh_min = recordQXTInfo.minRh;
            float rh_max_f = Float.parseFloat(StrNullUtil.emptyToTarget(rh_max, "0"));
            float rh_min_f = Float.parseFloat(StrNullUtil.emptyToTarget(rh_min, "0"));

            // The y range covers both the thresholds and the observed extremes, so the limit lines
            // and every point stay visible.
            if (rh_max_f > maxRh) {
                maxRh = rh_max_f;
            }

            if (rh_min_f < minRh) {
                minRh = rh_min_f;
            }

            // Adds 10% of the span on each side. With rhLower 30, rhHight 70, minRh 25 and maxRh
            // 80, the range is 25..80, the span 55 and the margin 5.5, giving an axis of
            // 19.5..85.5.
            float span = maxRh - minRh;
            axisLeft.setAxisMaximum(maxRh + Math.abs(span) * 0.1f);
            axisLeft.setAxisMinimum(minRh - Math.abs(span) * 0.1f);

            TextView start_time_tv = getView().findViewById(R.id.sdStartTime);
            TextView end_time_tv = getView().findViewById(R.id.sdEndTime);


            // Takes the first and last readings in the order the server listed them as the shown
            // start and end times.
            if (listTemp.size() > 0) {
                String startTime = listTemp.get(0).devTempDateTime;
                String endTime = listTemp.get(listTemp.size() - 1).devTempDateTime;
                // getTextSize returns pixels, hence COMPLEX_UNIT_PX, so the time labels match the
                // y-axis label size.
                start_time_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, axisLeft.getTextSize());
                end_time_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, axisLeft.getTextSize());
                start_time_tv.setText(startTime);
                end_time_tv.setText(endTime);
            } else {
                start_time_tv.setText("开始时间:--");
                end_time_tv.setText("结束时间:--");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try block, so the new data is drawn even if threshold parsing failed.
        sdChart.invalidate();
    }

    /**
     * Builds the temperature chart the same way as setupSDChart. It uses tempHight/tempLower,
     * maxTemp/minTemp, the temperature unit and the wd time TextViews, and its marker is set to
     * show temperature.
     */
    final void setupWDChart(List<Entry> entryList, RecordQXTInfo recordQXTInfo, EquipViewShowVo equipViewShowVo) {

        List<RecordQXTInfo.ListTempBean> listTemp = recordQXTInfo.listTemp;

        LineDataSet lineDataSet = new LineDataSet(entryList, "");
        LineData data = new LineData(lineDataSet);
        wdChart.setData(data);
        lineDataSet.setColor(Color.GREEN);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setDrawFilled(false);
        lineDataSet.setFillDrawable(ActivityCompat.getDrawable(getActivity(), R.drawable.bg_zx_wd));
        lineDataSet.setCircleColor(Color.GREEN);
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);//LINEAR直线 CUBIC_BEZIER曲线
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawValues(false);

        XAxis xAxis = wdChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setLabelCount(entryList.size(), true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return "";
            }
        });
        xAxis.setTextColor(Color.GREEN);

        YAxis axisLeft = wdChart.getAxisLeft();
        axisLeft.setDrawGridLines(false);
        axisLeft.setDrawLabels(true);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setTextColor(Color.WHITE);
        // The chart's clear() keeps limit lines, so those of an earlier load go first.
        axisLeft.removeAllLimitLines();

        wdChart.getAxisRight().setEnabled(false);

        wdChart.getDescription().setEnabled(true);
        wdChart.getDescription().setText("");
        wdChart.getDescription().setTextColor(Color.WHITE);

        wdChart.getLegend().setEnabled(false);

        wdChart.setDragEnabled(true);//启用拖动手势
        wdChart.setScaleEnabled(true);//启用缩放
        wdChart.setScaleYEnabled(false);//禁止拖动y轴缩放
        wdChart.setScaleXEnabled(true);//x轴缩放

        wdChart.setDrawMarkers(true);
        // true makes the marker show the temperature value and unit.
        wdChart.setMarker(new TipMarkerView(getActivity(), true, equipViewShowVo));

        String tempHight = recordQXTInfo.tempHight;
        String tempLower = recordQXTInfo.tempLower;

        try {
            float maxWd = Float.parseFloat(StrNullUtil.emptyToTarget(tempHight, "0"));
            float minWd = Float.parseFloat(StrNullUtil.emptyToTarget(tempLower, "0"));

            // The label joins the threshold value with the unit, so 8 with unit °C reads "8.0°C",
            // since the float is printed.
            LimitLine highLine = new LimitLine(maxWd, maxWd + equipViewShowVo.currentTempDataUnit);
            highLine.setLineWidth(1f);
            highLine.setEnabled(true);
            highLine.setLineColor(Color.RED);
            highLine.setTextColor(Color.WHITE);
            highLine.enableDashedLine(5, 10, 0);
            axisLeft.addLimitLine(highLine);

            LimitLine lowLine = new LimitLine(minWd, minWd + equipViewShowVo.currentTempDataUnit);
            lowLine.setLineWidth(1f);
            lowLine.setEnabled(true);
            lowLine.setLineColor(Color.RED);
            lowLine.setTextColor(Color.WHITE);
            lowLine.enableDashedLine(5, 10, 0);
            axisLeft.addLimitLine(lowLine);

            String t_max = recordQXTInfo.maxTemp;
            String t_min = recordQXTInfo.minTemp;
            float t_max_f = Float.parseFloat(StrNullUtil.emptyToTarget(t_max, "0"));
            float t_min_f = Float.parseFloat(StrNullUtil.emptyToTarget(t_min, "0"));

            // Widens the threshold range to any observed extreme outside it, as in the humidity
            // chart.
            if (t_max_f > maxWd) {
                maxWd = t_max_f;
            }

            if (t_min_f < minWd) {
                minWd = t_min_f;
            }

            // With tempLower -5, tempHight 8, minTemp -2 and maxTemp 10, the range is -5..10, the
            // span 15 and the margin 1.5, giving an axis of -6.5..11.5.
            float span = maxWd - minWd;

            axisLeft.setAxisMaximum(maxWd + Math.abs(span) * 0.1f);
            axisLeft.setAxisMinimum(minWd - Math.abs(span) * 0.1f);

            TextView start_time_tv = getView().findViewById(R.id.wdStartTime);
            TextView end_time_tv = getView().findViewById(R.id.wdEndTime);

            // An empty list leaves the placeholder texts with their default size.
            if (listTemp.size() > 0) {
                String startTime = listTemp.get(0).devTempDateTime;
                String endTime = listTemp.get(listTemp.size() - 1).devTempDateTime;
                start_time_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, axisLeft.getTextSize());
                end_time_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, axisLeft.getTextSize());
                start_time_tv.setText(startTime);
                end_time_tv.setText(endTime);
            } else {
                start_time_tv.setText("开始时间:--");
                end_time_tv.setText("结束时间:--");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        wdChart.invalidate();
    }


    /**
     * Reloads with whatever startTime and endTime hold now; the end picker calls it after updating
     * both.
     */
    @Override
    protected void refreshData() {
        loadData();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_recorder_qxt;
    }

    /**
     * Popup drawn at a highlighted point, showing that reading's date and time and its value with
     * a unit; isWD picks temperature or humidity.
     */
    static class TipMarkerView extends MarkerView {

        private TextView dataTv;
        private TextView dateTv;

        private boolean isWD;
        private EquipViewShowVo equipViewShowVo;

        /**
         * The unit and title source is the EquipViewShowVo of the load that built the chart, so a
         * later load installs a new marker.
         */
        public TipMarkerView(Context context, boolean isWD, EquipViewShowVo equipViewShowVo) {
            super(context, R.layout.chart_marker_view);
            this.isWD = isWD;
            this.equipViewShowVo = equipViewShowVo;
            dataTv = findViewById(R.id.dataTv);
            dateTv = findViewById(R.id.dateTv);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);

            // The cast relies on loadData attaching a ListTempBean to every Entry.
            RecordQXTInfo.ListTempBean bean = (RecordQXTInfo.ListTempBean) e.getData();
            // Expects devTempDateTime as a date and a time separated by a space; the two parts go
            // on separate lines.
            String[] split = bean.devTempDateTime.split(" ");
            dateTv.setText(split[0] + "\n" + split[1]);

            if (isWD) {
                // An empty reading shows "--" here, even though the chart plots it at 0.
                dataTv.setText(!TextUtils.isEmpty(bean.temp) ? (bean.temp + equipViewShowVo.currentTempDataUnit) : "--");
            } else {
                dataTv.setText(!TextUtils.isEmpty(bean.rh) ? (bean.rh + equipViewShowVo.currentRhDataUnit) : "--");
            }
        }

        @Override
        public MPPointF getOffset() {
            // Centers the popup horizontally on the point and lifts it its own height plus 30 px
            // above it.
            return new MPPointF(-(getWidth() / 2), (-getHeight() - 30));
        }
    }

}
