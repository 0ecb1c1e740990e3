/*
 * Fetches the temperature and relative-humidity readings for one record over a chosen time window
 * and draws them as two line charts, each with threshold lines and a tap popup. initView sets a
 * default window ending at the page's end time or at the current time, wires a start picker that
 * opens an end picker, and runs the first load. Each load sends id, startTime and endTime to the
 * API, fills the max/min labels, clears both charts and rebuilds them with setupWDChart and
 * setupSDChart. startTime and endTime are shared by the pickers and the request, and tempDate
 * holds the chosen start until an end is confirmed.
 */
package com.norravia.thd.fragment.car;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.LogUtils;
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
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.CarQXInfo;
import com.norravia.thd.util.StrNullUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("CheckResult")
public class CarQXTFragment extends BaseFragment {
    /**
     * Must run before any load, because it sets id and the time window that loadData sends. It
     * reads the PageData stored in the arguments under "page", binds both charts and builds the
     * pickers.
     */
    @Override
    public void initView() {
        // Throws if the arguments lack a "page" entry, because the result is dereferenced right
        // away.
        CarListActivity.PageData pageData = (CarListActivity.PageData) getArguments().getSerializable("page");
        id = pageData.id;
        wdChart = getView().findViewById(R.id.wdChart);
        sdChart = getView().findViewById(R.id.sdChart);
        wdChart.setNoDataText("暂无温度数据");
        sdChart.setNoDataText("暂无湿度数据");
        wdChart.setNoDataTextColor(Color.GREEN);
        sdChart.setNoDataTextColor(Color.GREEN);
        // 初始化时间数据
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String endTimeStr = pageData.endTime;
        // Picks the default window. With no end time from the page, the window is the 24 hours up
        // to now. Otherwise it is the 24 hours before the page's end time.
        if (TextUtils.isEmpty(endTimeStr)) {
            Date date = new Date();
            startTime = sdf.format(new Date(date.getTime() - (1000 * 60 * 60 * 24)));
            endTime = sdf.format(date);
            // Replaces the two seconds digits so requests always use whole minutes, e.g.
            // "08:15:42" becomes "08:15:00".
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
        } else {
            try {
                Date date = sdf.parse(endTimeStr);
                startTime = sdf.format(new Date(date.getTime() - (1000 * 60 * 60 * 24)));
                endTime = endTimeStr;
                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        //选择时间弹窗
        final TimePickerBuilder startPickerBuilder = new TimePickerBuilder(getActivity(), (date, v1) -> {
            // The start picker rejects any moment later than the device clock, and the end picker
            // is then not shown.
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // Stores the start for the end picker's callback. The end picker is only opened from
            // here, so tempDate is always set before that callback reads it.
            CarQXTFragment.this.tempDate = date;
            // Opens the end picker on the current window end, so cancelling leaves the range
            // unchanged.
            if (!TextUtils.isEmpty(endTime)) { // 如果有结束时间，设置结束时间弹窗的默认值
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(endTime));
                    pickerEnd.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerEnd.show();
        });
        // The six flags show year through minute and hide seconds, matching the label order.
        pickerStart = startPickerBuilder.setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        // The picked end date is checked against tempDate, the start picked just before.
        final TimePickerBuilder endPickerBuilder = new TimePickerBuilder(getActivity(), (endDate, v1) -> {
            if (endDate.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            if (endDate.getTime() <= CarQXTFragment.this.tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            // The window fields change only after both checks pass, so a rejected choice keeps the
            // previous range.
            CarQXTFragment.this.startTime = sdf.format(CarQXTFragment.this.tempDate);
            CarQXTFragment.this.endTime = sdf.format(endDate);
            CarQXTFragment.this.startTime = CarQXTFragment.this.startTime.substring(0, CarQXTFragment.this.startTime.length() - 2) + "00";
            CarQXTFragment.this.endTime = CarQXTFragment.this.endTime.substring(0, CarQXTFragment.this.endTime.length() - 2) + "00";
            // Starts a new request with the confirmed range. Both charts are redrawn only when the
            // response has code 200 and a non-null listTemp.
            refreshData();
        });
        pickerEnd = endPickerBuilder.setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();
        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");
        // A second tap while the start picker is open is ignored.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            if (pickerStart.isShowing()) {
                return;
            }
            // Presets the start picker to the current window start. This is skipped when startTime
            // is still "" after a failed parse.
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(startTime));
                    pickerStart.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerStart.show();
        });

        // Runs the first request right after the window is set.
        loadData();
    }

    /**
     * Both window bounds use the "yyyy-MM-dd HH:mm:ss" pattern with seconds set to "00". They are
     * written by initView and the end picker and read by loadData.
     */
    private String startTime = "";
    private String endTime = "";
    /**
     * The record id taken from PageData and passed as the first argument of every chart request.
     */
    private int id;

    /**
     * Requests the chart data off the main thread and handles it on the main thread.
     * bindToLifecycle ties the subscription to the fragment's lifecycle. Any failure goes to
     * httpError.
     */
    @Override
    protected void loadData() {
        HttpHelper.getApi()
                .getCarInfoChart(id, startTime, endTime)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<CarQXInfo>>() {
                    @Override
                    public void onNext(BaseInfo<CarQXInfo> carQXInfoBaseInfo) {
                        // 用户登录失效时发出通知
                        try {
                            // The token check has its own try, so a failure there does not skip
                            // the handling below. A null response gets past this check but throws
                            // at the code check below, and that catch passes it to onError.
                            if (carQXInfoBaseInfo != null && carQXInfoBaseInfo.code == 1002) {
                                LogUtils.e("----userTokenExpireAdvice----");
                                EventBus.getDefault().post(new TokenExpireEvent());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            // Any code other than 200, including 1002 after its event has been
                            // posted, leads to onError with an ApiException built from msg.
                            if (carQXInfoBaseInfo.code == 200) {
                                // A null listTemp ends handling with no error, and labels and
                                // charts keep their previous content.
                                if (carQXInfoBaseInfo.data.listTemp == null) {
                                    return;
                                }
                                String maxTemp = carQXInfoBaseInfo.data.maxTemp;
                                String minTemp = carQXInfoBaseInfo.data.minTemp;
                                TextView maxTv = getView().findViewById(R.id.maxTv);
                                TextView minTv = getView().findViewById(R.id.minTv);
                                // A null or empty max/min is shown as "--" through
                                // StrNullUtil.emptyToTarget. The ℃ sign is always added.
                                maxTv.setText(StrNullUtil.emptyToTarget(maxTemp,"--") + "℃");
                                minTv.setText(StrNullUtil.emptyToTarget(minTemp,"--") + "℃");
                                // Both charts are cleared before setup, so the datasets of the
                                // previous range are not left on screen.
                                wdChart.clear();
                                sdChart.clear();
                                setupWDChart(carQXInfoBaseInfo.data);
                                setupSDChart(carQXInfoBaseInfo.data);
                            } else {
                                onError(new ApiException(carQXInfoBaseInfo.msg));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            onError(e);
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
     * pickerStart opens pickerEnd from its own callback, so one range choice always passes through
     * both pickers in that order.
     */
    private TimePickerView pickerStart, pickerEnd;
    /**
     * The start moment chosen in pickerStart, kept until pickerEnd confirms a later end.
     */
    private Date tempDate;

    /**
     * Reloads with the current window. The end picker calls this after a valid range is chosen.
     */
    @Override
    protected void refreshData() {
        loadData();
    }

    /**
     * wdChart shows temp values and sdChart shows rh values, both taken from the same listTemp
     * lists.
     */
    LineChart wdChart, sdChart;

    /**
     * 设置温度图表
     */
    final void setupWDChart(CarQXInfo infoBean) {
        // Needs a non-null listTemp, which the caller checks. Each non-empty inner list becomes
        // its own green curve. Y is the temp value, or 0 when it is empty. The reading object is
        // attached to each point for the marker.
        LineData lineData = new LineData();
        List<List<CarQXInfo.ListTempBean>> listTemp = infoBean.listTemp;
        for (List<CarQXInfo.ListTempBean> list : listTemp) {
            if (list != null && list.size() != 0) {
                List<Entry> values = new ArrayList<>(20);
                for (int i = 0; i < list.size(); i++) {
                    CarQXInfo.ListTempBean bean = list.get(i);
                    String temp = bean.temp;
                    String rh = bean.rh;
                    // X restarts at 1 for each list, so several lists overlay on the same x range.
                    // A temp that is not a number throws here, outside the try below, and the
                    // exception reaches the caller's catch.
                    values.add(new Entry(i + 1, TextUtils.isEmpty(temp) ? 0 : Float.parseFloat(temp), bean));
                }
                LineDataSet lineDataSet = new LineDataSet(values, "");
                lineDataSet.setColor(Color.GREEN); // 折线颜色
                lineDataSet.setValueTextColor(Color.GREEN);
                lineDataSet.setCircleColor(Color.GREEN);
                lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setDrawCircleHole(false);
                lineDataSet.setDrawValues(false);
                lineData.addDataSet(lineDataSet);
            }
        }
        wdChart.setData(lineData);
        XAxis xAxis = wdChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Every x label is blank. The readings' times appear only in the start and end text views
        // and in the marker.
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
        wdChart.getAxisRight().setEnabled(false);
        wdChart.getDescription().setEnabled(true);
        wdChart.getDescription().setText("");
        wdChart.getDescription().setTextColor(Color.WHITE);
        wdChart.getLegend().setEnabled(false);
        wdChart.setDragEnabled(true);
        wdChart.setScaleEnabled(true);
        // The chart zooms and drags only along x.
        wdChart.setScaleYEnabled(false);
        wdChart.setScaleXEnabled(true);
        wdChart.setDrawMarkers(true);
        // Passing true makes the marker show the temperature field with ℃.
        wdChart.setMarker(new TipMarkerView(getActivity(), true));

        String tempHight = infoBean.tempHight;
        String tempLower = infoBean.tempLower;
        // Old limit lines are removed before the try. If a threshold fails to parse, the chart has
        // no limit lines, and the axis range and time labels are not updated.
        axisLeft.removeAllLimitLines();
        try {
            float th = Float.parseFloat(tempHight);
            float tl = Float.parseFloat(tempLower);

            // The label is the float as text, e.g. 30 becomes "30.0℃".
            LimitLine limitLine = new LimitLine(th, th + "℃");
            limitLine.setLineWidth(1f);
            limitLine.setEnabled(true);
            limitLine.setLineColor(Color.RED);
            limitLine.setTextColor(Color.WHITE);
            limitLine.enableDashedLine(5, 10, 0);
            axisLeft.addLimitLine(limitLine);

            LimitLine limitLine2 = new LimitLine(tl, tl + "℃");
            limitLine2.setLineWidth(1f);
            limitLine2.setEnabled(true);
            limitLine2.setLineColor(Color.RED);
            limitLine2.setTextColor(Color.WHITE);
            limitLine2.enableDashedLine(5, 10, 0);
            axisLeft.addLimitLine(limitLine2);

            float maxTemp = Float.parseFloat(infoBean.maxTemp); // 当前最大温度
            float minTemp = Float.parseFloat(infoBean.minTemp); // 当前最小温度
            // Widens the range to cover both the thresholds and the recorded extremes.
            th = maxTemp > th ? maxTemp : th;
            tl = minTemp < tl ? minTemp : tl;
            float dif = th - tl;
            // Adds 10% of the span on each side. Example: thresholds 30 and 2 with readings from 5
            // to 33 give th=33 and tl=2, dif=31, so the axis runs from -1.1 to 36.1.
            axisLeft.setAxisMaximum(th + Math.abs(dif) * 0.1f);
            axisLeft.setAxisMinimum(tl - Math.abs(dif) * 0.1f);

            String starttime = "";
            String endtime = "";
            // The start and end labels come from the first and last reading of the first non-empty
            // list only.
            for (List<CarQXInfo.ListTempBean> list : listTemp) {
                if (list != null && list.size() > 0) {
                    starttime = list.get(0).devTempDateTime;
                    endtime = list.get(list.size() - 1).devTempDateTime;
                    break;
                }
            }
            TextView startTv = getView().findViewById(R.id.wdStartTime);
            TextView endTv = getView().findViewById(R.id.wdEndTime);
            // The labels take the axis label size in pixels, so they match the chart's text.
            startTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, axisLeft.getTextSize());
            endTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, axisLeft.getTextSize());
            startTv.setText(starttime);
            endTv.setText(endtime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Redraws the chart. This also runs after the catch, so the curves show even without
        // thresholds.
        wdChart.invalidate(); // refresh
    }

    /**
     * 设置湿度图表
     */
    final void setupSDChart(CarQXInfo infoBean) {
        // Builds the humidity chart with the same steps as the temperature chart. Here the y value
        // is rh, the thresholds are rhHight and rhLower, and the labels use %RH.
        LineData lineData = new LineData();
        List<List<CarQXInfo.ListTempBean>> listTemp = infoBean.listTemp;
        for (List<CarQXInfo.ListTempBean> list : listTemp) {
            if (list != null && list.size() != 0) {
                List<Entry> values = new ArrayList<>(20);
                for (int i = 0; i < list.size(); i++) {
                    CarQXInfo.ListTempBean bean = list.get(i);
                    String rh = bean.rh;
                    // An empty rh is plotted as 0. An rh that is not a number throws outside the
                    // try and reaches onNext's catch.
                    values.add(new Entry(i + 1, TextUtils.isEmpty(rh) ? 0 : Float.parseFloat(rh), bean));
                }
                LineDataSet lineDataSet = new LineDataSet(values, "");
                lineDataSet.setColor(Color.GREEN); // 折线颜色
                lineDataSet.setValueTextColor(Color.GREEN);
                lineDataSet.setCircleColor(Color.GREEN);
                lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setDrawCircleHole(false);
                lineDataSet.setDrawValues(false);
                lineData.addDataSet(lineDataSet);
            }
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
        YAxis axisLeft = sdChart.getAxisLeft();
        axisLeft.setDrawGridLines(false);
        axisLeft.setDrawLabels(true);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setTextColor(Color.WHITE);
        sdChart.getAxisRight().setEnabled(false);
        sdChart.getDescription().setEnabled(true);
        sdChart.getDescription().setText("");
        sdChart.getDescription().setTextColor(Color.WHITE);
        sdChart.getLegend().setEnabled(false);
        sdChart.setDragEnabled(true);
        sdChart.setScaleEnabled(true);
        sdChart.setScaleYEnabled(false);
        sdChart.setScaleXEnabled(true);
        sdChart.setDrawMarkers(true);
        // Passing false makes the marker show rh with %RH.
        sdChart.setMarker(new TipMarkerView(getActivity(), false));

        String rhLower = infoBean.rhLower;
        String rhHight = infoBean.rhHight;
        // Removed before parsing, so the limit lines of an earlier range never stay once new data
        // is drawn.
        axisLeft.removeAllLimitLines();
        // If rhHight, rhLower, maxRh or minRh is null or not a number, the rest of this block
        // is skipped.
        try {
            float highRh = Float.parseFloat(rhHight);
            float lowRh = Float.parseFloat(rhLower);

            LimitLine highLine = new LimitLine(highRh, highRh + "%RH");
            highLine.setLineWidth(1f);
            highLine.setEnabled(true);
            highLine.setLineColor(Color.RED);
            highLine.setTextColor(Color.WHITE);
            highLine.enableDashedLine(5, 10, 0);
            axisLeft.addLimitLine(highLine);

            LimitLine lowLine = new LimitLine(lowRh, lowRh + "%RH");
            lowLine.setLineWidth(1f);
            lowLine.setEnabled(true);
            lowLine.setTextColor(Color.WHITE);
            lowLine.setLineColor(Color.RED);
            lowLine.enableDashedLine(5, 10, 0);
            axisLeft.addLimitLine(lowLine);

            float maxRh = Float.parseFloat(infoBean.maxRh);
            float minRh = Float.parseFloat(infoBean.minRh);
            // The axis bounds are widened by maxRh and minRh and then padded by 10% of the
            // span, in the same way as the temperature chart.
            highRh = maxRh > highRh ? maxRh : highRh;
            lowRh = minRh < lowRh ? minRh : lowRh;
            float dif = highRh - lowRh;
            axisLeft.setAxisMaximum(highRh + Math.abs(dif) * 0.1f);
            axisLeft.setAxisMinimum(lowRh - Math.abs(dif) * 0.1f);

            String starttime = "";
            String endtime = "";
            // Fills the humidity chart's own start and end labels from the same first non-empty
            // list as the temperature chart.
            for (List<CarQXInfo.ListTempBean> list : listTemp) {
                if (list != null && list.size() > 0) {
                    starttime = list.get(0).devTempDateTime;
                    endtime = list.get(list.size() - 1).devTempDateTime;
                    break;
                }
            }
            TextView startTv = getView().findViewById(R.id.sdStartTime);
            TextView endTv = getView().findViewById(R.id.sdEndTime);
            startTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, axisLeft.getTextSize());
            endTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, axisLeft.getTextSize());
            startTv.setText(starttime);
            endTv.setText(endtime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sdChart.invalidate(); // refresh
    }

    /**
     * The layout must contain the view ids used here: both charts, pickTimeBtn, maxTv and minTv,
     * and the four time text views.
     */
    @Override
    public int getLayoutRes() {
        return R.layout.fragment_car_qxt;
    }

    /**
     * The popup shown when a chart point is highlighted. isWD chooses between the temperature and
     * humidity fields of the same reading.
     */
    static class TipMarkerView extends MarkerView {
        /**
         * Field initializers run after super() has inflated chart_marker_view, so these lookups
         * find the inflated views.
         */
        private TextView dataTv = findViewById(R.id.dataTv);
        private TextView dateTv = findViewById(R.id.dateTv);
        private boolean isWD;

        public TipMarkerView(Context context, boolean isWD) {
            super(context, R.layout.chart_marker_view);
            this.isWD = isWD;
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);
            // The cast holds because the setup methods attach a ListTempBean to each Entry.
            CarQXInfo.ListTempBean data = (CarQXInfo.ListTempBean) e.getData();
            // Needs devTempDateTime to contain a space. The date part and the time part are put on
            // two lines.
            String[] split = data.devTempDateTime.split(" ");
            dateTv.setText(split[0] + "\n" + split[1]);
            // An empty value is shown as "--" with no unit.
            if (isWD) {
                String dataStr = TextUtils.isEmpty(data.temp) ? "--" : data.temp + "℃";
                dataTv.setText(dataStr);
            } else {
                String dataStr = TextUtils.isEmpty(data.rh) ? "--" : data.rh + "%RH";
                dataTv.setText(dataStr);
            }

        }

        /**
         * Puts the popup centered above the touched point with a 30-pixel gap, e.g. a 200×80 view
         * gives the offset (-100, -110).
         */
        @Override
        public MPPointF getOffset() {
            return new MPPointF(-(getWidth() / 2), -getHeight() - 30);
        }
    }

}
