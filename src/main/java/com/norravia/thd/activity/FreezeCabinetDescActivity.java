/*
 * Hosts four cabinet-monitoring fragments behind a four-tab TabLayout and switches between them by
 * showing and hiding them in one container. Launch extras are read once: the page object goes to
 * every fragment in its own bundle, while the device list and string extra reach only the first
 * fragment. Only that first fragment is added at start; the others are added on the first tab
 * change. The tab position indexes the fragments list, so both must stay in the same order.
 */
package com.norravia.thd.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.norravia.thd.R;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetBJFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetGJFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetQXTFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetWDFragment;

import java.util.ArrayList;
import java.util.List;

public class FreezeCabinetDescActivity extends BaseActivity {
    /**
     * Index order matches the tab order: temperature, curve, alarm, location.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Position of the visible tab; starts at 0, matching the fragment added in initView.
     */
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freeze_cabinet_desc);
        initView();
    }

    @Override
    protected void initView() {
        FreezeCabinetListActivity.PageData pageData = (FreezeCabinetListActivity.PageData)
                getIntent().getSerializableExtra("page");
        ArrayList<String> devList = getIntent().getStringArrayListExtra("devList");
        String str = getIntent().getStringExtra("str");

        initTitleBar("冷藏柜监控");

        TabLayout tab = findViewById(R.id.tabs);
        tab.setBackgroundColor(Color.parseColor("#EEF3FB"));
        tab.addTab(tab.newTab().setText("温度"));
        tab.addTab(tab.newTab().setText("曲线"));
        tab.addTab(tab.newTab().setText("报警"));
        tab.addTab(tab.newTab().setText("位置"));

        FreezeCabinetWDFragment wdFragment = new FreezeCabinetWDFragment();
        FreezeCabinetQXTFragment qxtFragment = new FreezeCabinetQXTFragment();
        FreezeCabinetBJFragment bjFragment = new FreezeCabinetBJFragment();
        FreezeCabinetGJFragment gjFragment = new FreezeCabinetGJFragment();

        Bundle bundle = createBundle(pageData);
        bundle.putStringArrayList("devList", devList);
        bundle.putString("str", str);
        wdFragment.setArguments(bundle);

        qxtFragment.setArguments(createBundle(pageData));
        bjFragment.setArguments(createBundle(pageData));
        gjFragment.setArguments(createBundle(pageData));

        fragments.add(wdFragment);
        fragments.add(qxtFragment);
        fragments.add(bjFragment);
        fragments.add(gjFragment);

        // Added without going through changeTab, so the other three fragments are not yet
        // attached.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, wdFragment)
                .commitAllowingStateLoss();

        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selectedTab) {
                // Fires only when the selection changes; reselecting the current tab does nothing.
                currentTab = selectedTab.getPosition();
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
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        // On the first switch, say to tab 2, one transaction adds the curve, alarm and location
        // fragments, then shows the alarm one and hides the rest.
        for (int i = 0; i < fragments.size(); i++) {
            if (!fragments.get(i).isAdded()) {
                beginTransaction.add(R.id.container, fragments.get(i));
            }

            if (i == currentTab) {
                beginTransaction.show(fragments.get(currentTab));
            } else {
                beginTransaction.hide(fragments.get(i));
            }
        }

        // Allowing state loss lets the switch commit even after the activity state has been saved,
        // though the change may then not survive a restore.
        beginTransaction.commitAllowingStateLoss();
    }

    private Bundle createBundle(FreezeCabinetListActivity.PageData pageData) {
        // A fresh bundle per call keeps fragments from sharing one arguments object, so the extras
        // put on the first fragment's bundle stay with it alone.
        Bundle bundle = new Bundle();
        bundle.putSerializable("page", pageData);

        return bundle;
    }
}
