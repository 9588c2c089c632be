/*
 * Subclasses supply the three init steps. onViewCreated runs them after the view exists, so
 * findViewById works in all three, and variables are set before views and listeners use them.
 * onClick does nothing unless a subclass overrides it.
 */
package com.oblalio.ui.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * 界面基类：视图创建后依次初始化变量、视图和监听
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initVariable();
        initView();
        initListener();
    }

    protected abstract void initVariable();

    protected abstract void initView();

    protected abstract void initListener();

    public void onClick(View v) {
    }
}
