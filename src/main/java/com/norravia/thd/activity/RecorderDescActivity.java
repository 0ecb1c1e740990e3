/*
 * Shows details of one monitoring device in five pager tabs: data, curve chart, alarms, parameters
 * and location. Each tab's fragment gets the same devNum, imei, time and name values, read from
 * the launching Intent. The title bar's right-hand print action posts a SendDevNumberPrintEvent
 * with the device number. It then opens MainActivity with those values packed into QueryParamData
 * and sets goPrintPage. onPause reads that flag: if the screen is finishing without a print jump
 * and was opened with form_print set to true, it starts DeviceStatusListActivity.
 */
package com.norravia.thd.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ActivityUtils;
import com.google.android.material.tabs.TabLayout;
import com.norravia.thd.R;
import com.norravia.thd.event.SendDevNumberPrintEvent;
import com.norravia.thd.fragment.recorder.RecorderBJFragment;
import com.norravia.thd.fragment.recorder.RecorderCSFragment;
import com.norravia.thd.fragment.recorder.RecorderDTFragment;
import com.norravia.thd.fragment.recorder.RecorderQXTFragment;
import com.norravia.thd.fragment.recorder.RecorderWDFragment;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public class RecorderDescActivity extends BaseActivity {
    private String devNum;
    private String name;
    private String imei;
    private String time;
    /**
     * True once the print action has started MainActivity; onPause then skips the jump back to the
     * device status list.
     */
    private boolean goPrintPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_desc);
        initView();
    }

    @Override
    protected void initView() {
        devNum = getIntent().getStringExtra("devNum");
        imei = getIntent().getStringExtra("imei");
        time = getIntent().getStringExtra("time");
        name = getIntent().getStringExtra("name");
        // Only time gets a default, so the fragments and QueryParamData may still receive a null
        // devNum, imei or name.
        if (time == null) {
            time = "";
        }
        initTitleBarWithRight("监控仪详情", "打印", v -> {
            // The event carries just the device number and is posted before MainActivity is
            // started.
            EventBus.getDefault().post(new SendDevNumberPrintEvent(devNum));
            Intent intent = new Intent(this, MainActivity.class);
            QueryParamData param = new QueryParamData();
            param.devNum = devNum;
            param.imei = imei;
            param.name = name;
            param.time = time;
            // QueryParamData is Serializable so it can be put into the Intent as a single extra.
            intent.putExtra("queryData", param);
            intent.putExtra("tab", true);
            intent.putExtra("index", 3);

            startActivity(intent);
            // Set after startActivity so that a finish that follows the print jump is not treated
            // as a plain exit in onPause.
            goPrintPage = true;

        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(Color.parseColor("#EEF3FB"));

        RecorderWDFragment wDFragment = new RecorderWDFragment();
        RecorderQXTFragment qXTFragment = new RecorderQXTFragment();
        RecorderBJFragment bJFragment = new RecorderBJFragment();
        RecorderCSFragment cSFragment = new RecorderCSFragment();
        RecorderDTFragment dTFragment = new RecorderDTFragment();

        // Every fragment gets its own Bundle with the same four keys, under the names the
        // fragments read.
        Bundle wdBundle = new Bundle();
        wdBundle.putString("devNum", devNum);
        wdBundle.putString("imei", imei);
        wdBundle.putString("time", time);
        wdBundle.putString("name", name);
        wDFragment.setArguments(wdBundle);

        Bundle qxtBundle = new Bundle();
        qxtBundle.putString("devNum", devNum);
        qxtBundle.putString("imei", imei);
        qxtBundle.putString("time", time);
        qxtBundle.putString("name", name);
        qXTFragment.setArguments(qxtBundle);

        Bundle bjBundle = new Bundle();
        bjBundle.putString("devNum", devNum);
        bjBundle.putString("imei", imei);
        bjBundle.putString("time", time);
        bjBundle.putString("name", name);
        bJFragment.setArguments(bjBundle);

        Bundle dtBundle = new Bundle();
        dtBundle.putString("devNum", devNum);
        dtBundle.putString("imei", imei);
        dtBundle.putString("time", time);
        dtBundle.putString("name", name);
        dTFragment.setArguments(dtBundle);

        Bundle csBundle = new Bundle();
        csBundle.putString("devNum", devNum);
        csBundle.putString("imei", imei);
        csBundle.putString("time", time);
        csBundle.putString("name", name);
        cSFragment.setArguments(csBundle);


        ViewPager viewPager = findViewById(R.id.vp);
        // With five pages, a limit of 4 keeps all fragments alive once created, so switching tabs
        // never recreates them or reloads their arguments.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions here must match the titles in getPageTitle; getCount is 5, so the null
                // fallback is not reached for pager positions 0 to 4.
                if (position == 0) {
                    return wDFragment;
                } else if (position == 1) {
                    return qXTFragment;
                } else if (position == 2) {
                    return bJFragment;
                } else if (position == 3) {
                    return cSFragment;
                } else if (position == 4) {
                    return dTFragment;
                }

                return null;
            }

            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return "数据";
                } else if (position == 1) {
                    return "曲线图";
                } else if (position == 2) {
                    return "报警";
                } else if (position == 3) {
                    return "参数";
                } else if (position == 4) {
                    return "位置";
                }

                return super.getPageTitle(position);
            }
        });
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 3 is the parameters tab, whose fragment reloads its data on every
                // selection; reselecting the same tab does not reload it.
                if (tab.getPosition() == 3) {
                    cSFragment.reLoadData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // isFinishing separates leaving this screen from just moving it to the background,
            // where no redirect should happen.
            if (isFinishing() && !goPrintPage) {
                // For example, opened with form_print=true and closed by Back: isFinishing is true
                // and goPrintPage is false, so the device status list opens.
                if (getIntent().getBooleanExtra("form_print",false)){
                    ActivityUtils.startActivity(DeviceStatusListActivity.class);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Holds the device fields passed to MainActivity by the print action.
     */
    public static final class QueryParamData implements Serializable {
        public String devNum;
        public String name;
        public String imei;
        public String time;
    }
}
