/*
 * Returns fragment_login as the layout resource and overrides the view setup, load and refresh
 * hooks with empty bodies.
 */
package com.norravia.thd.fragment.login;

import com.norravia.thd.R;
import com.norravia.thd.fragment.BaseFragment;

public class LoginFragment extends BaseFragment {


    @Override
    public int getLayoutRes() {
        return R.layout.fragment_login;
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
