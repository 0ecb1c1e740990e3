/*
 * Vehicle monitoring screen with four tabs (temperature, curve, alarm, track), each backed by a
 * fragment that receives the PageData passed in the intent under page. Only the temperature
 * fragment also gets the devList and str extras. The first fragment is added at startup, and the
 * other three are added together on the first tab switch. From then on, changeTab shows the
 * selected fragment and hides the rest, so each fragment keeps its state across switches.
 */
package com.norravia.thd.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.norravia.thd.R;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.fragment.car.CarBJFragment;
import com.norravia.thd.fragment.car.CarGJFragment;
import com.norravia.thd.fragment.car.CarQXTFragment;
import com.norravia.thd.fragment.car.CarWDFragment;

import java.util.ArrayList;
import java.util.List;

public class CarDescActivity extends BaseActivity {

    /**
     * The list order matches the tab order, so a tab position indexes directly into this list.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Holds the position of the selected tab; it starts at 0, the temperature tab shown first.
     */
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_desc);
        initView();
    }

    @Override
    protected void initView() {
        CarListActivity.PageData page = (CarListActivity.PageData) getIntent().getSerializableExtra("page");
        ArrayList<String> devList = getIntent().getStringArrayListExtra("devList");
        String str = getIntent().getStringExtra("str");
        initTitleBar("车载监控");
        TabLayout tab = findViewById(R.id.tabs);
        tab.setBackgroundColor(Color.parseColor("#EEF3FB"));
        tab.addTab(tab.newTab().setText("温度"));
        tab.addTab(tab.newTab().setText("曲线"));
        tab.addTab(tab.newTab().setText("报警"));
        tab.addTab(tab.newTab().setText("轨迹"));

        CarWDFragment wdFragment = new CarWDFragment();
        CarQXTFragment qxtFragment = new CarQXTFragment();
        CarBJFragment bjFragment = new CarBJFragment();
        CarGJFragment gjFragment = new CarGJFragment();
        // Each fragment gets its own Bundle from createBundle, so the devList and str keys reach
        // only wdFragment.
        Bundle bundle = createBundle(page);
        bundle.putStringArrayList("devList", devList);
        bundle.putString("str", str);
        wdFragment.setArguments(bundle);
        qxtFragment.setArguments(createBundle(page));
        bjFragment.setArguments(createBundle(page));
        gjFragment.setArguments(createBundle(page));
        fragments.add(wdFragment);
        fragments.add(qxtFragment);
        fragments.add(bjFragment);
        fragments.add(gjFragment);
        // Only the first fragment is added here; commitAllowingStateLoss does not throw if the
        // state has already been saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, wdFragment)
                .commitAllowingStateLoss();
        // Reselecting the current tab does nothing, because only onTabSelected acts.
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
                changeTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void changeTab() {
        // Each fragment not yet added is added, then the one at currentTab is shown and the rest
        // hidden, all in one transaction. For example, selecting tab 1 first time: wdFragment is
        // already added and gets hidden, qxtFragment is added and shown, and bjFragment and
        // gjFragment are added and hidden.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (!fragments.get(i).isAdded()) {
                transaction.add(R.id.container, fragments.get(i));
            }
            if (i == currentTab) {
                transaction.show(fragments.get(currentTab));
            } else {
                transaction.hide(fragments.get(i));
            }
        }
        transaction.commitAllowingStateLoss();
    }

    private Bundle createBundle(CarListActivity.PageData page) {
        // A new Bundle is built on each call, so the fragments never share one arguments object.
        Bundle bundle = new Bundle();
        bundle.putSerializable("page", page);
        return bundle;
    }

}
