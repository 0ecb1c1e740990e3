/*
 * Returns fragment_sj_search as the layout resource, and its view setup, data load and refresh
 * overrides all have empty bodies.
 */
package com.norravia.thd.fragment.login;

import com.norravia.thd.R;
import com.norravia.thd.fragment.BaseFragment;

public class SJSearchFragment extends BaseFragment {


    @Override
    public int getLayoutRes() {
        return R.layout.fragment_sj_search;
    }


    @Override
    public void initView() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void refreshData() {

    }
}
