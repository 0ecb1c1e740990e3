/*
 * Shows storeroom monitoring in three tabs (temperature, curve, alarms) by swapping fragments
 * inside one container instead of using a pager. Each fragment gets the "page" PageData from the
 * Intent; the temperature fragment also gets devList and str. Only the temperature fragment is
 * added at start. On each tab selection, changeTab adds any fragment not yet attached, then shows
 * the one at currentTab and hides the rest.
 */
package com.norravia.thd.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.norravia.thd.R;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.fragment.room.RoomBJFragment;
import com.norravia.thd.fragment.room.RoomQXTFragment;
import com.norravia.thd.fragment.room.RoomWDFragment;

import java.util.ArrayList;
import java.util.List;

public class RoomDescActivity extends BaseActivity {
    /**
     * List order matches tab order, so a tab position is used directly as an index into this list.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Starts at 0, which matches the temperature fragment added in initView before any tab is
     * selected.
     */
    private int currentTab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_desc);
        initView();
    }

    @Override
    protected void initView() {
        RoomListActivity.PageData pageData = (RoomListActivity.PageData) getIntent().getSerializableExtra("page");

        ArrayList<String> devList = getIntent().getStringArrayListExtra("devList");
        String str = getIntent().getStringExtra("str");

        initTitleBar("库房监控");
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setBackgroundColor(Color.parseColor("#EEF3FB"));

        // The tabs are added before the selection listener is registered, so the first tab being
        // auto-selected does not trigger changeTab.
        tabs.addTab(tabs.newTab().setText("温度"));
        tabs.addTab(tabs.newTab().setText("曲线"));
        tabs.addTab(tabs.newTab().setText("报警"));

        RoomWDFragment wDFragment = new RoomWDFragment();
        RoomQXTFragment qXTFragment = new RoomQXTFragment();
        RoomBJFragment bJFragment = new RoomBJFragment();

        Bundle bundle1 = createBundle(pageData);
        bundle1.putStringArrayList("devList", devList);
        bundle1.putString("str", str);
        wDFragment.setArguments(bundle1);

        // createBundle builds a new Bundle for each call, so each fragment owns its arguments;
        // only the first one gets devList and str.
        qXTFragment.setArguments(createBundle(pageData));
        bJFragment.setArguments(createBundle(pageData));

        fragments.add(wDFragment);
        fragments.add(qXTFragment);
        fragments.add(bJFragment);

        // Committing with state loss allowed avoids an exception if the transaction runs after
        // state was saved, at the cost of possibly losing it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, wDFragment)
                .commitAllowingStateLoss();

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();


        // For example, selecting tab 2 first time adds fragments 1 and 2 in this transaction,
        // hides fragments 0 and 1, and shows fragment 2.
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

    /**
     * Wraps the PageData under "page", the key shared by all three fragments.
     */
    private Bundle createBundle(RoomListActivity.PageData pageData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("page", pageData);
        return bundle;
    }
}
