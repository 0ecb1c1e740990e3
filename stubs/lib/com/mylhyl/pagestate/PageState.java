// Stand-in for PageStateLayout's PageState: shows its content view or a loading, an empty or an
// error view, one at a time.
package com.mylhyl.pagestate;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PageState extends FrameLayout {
    private final View contentView;
    private final LinearLayout loadingView;
    private final ProgressBar loadingProgressView;
    private final TextView loadingMsgView, emptyView, errorView;

    PageState(View contentView) {
        super(contentView.getContext());
        this.contentView = contentView;
        loadingView = new LinearLayout(getContext());
        loadingView.setGravity(Gravity.CENTER);
        loadingProgressView = new ProgressBar(getContext());
        loadingMsgView = text("加载中…");
        loadingView.addView(loadingProgressView);
        loadingView.addView(loadingMsgView);
        emptyView = text("暂无数据");
        errorView = text("加载失败，点击重试");
        for (View view : new View[]{contentView, loadingView, emptyView, errorView}) {
            addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        showContentView();
    }

    private TextView text(String text) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        return view;
    }

    private void show(View shown) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getChildAt(i) == shown ? VISIBLE : GONE);
        }
    }

    public void showContentView() {
        show(contentView);
    }

    public void showLoadingView() {
        show(loadingView);
    }

    public void showEmptyView() {
        show(emptyView);
    }

    public void showErrorView() {
        show(errorView);
    }

    public TextView getEmptyView() {
        return emptyView;
    }

    public TextView getErrorView() {
        return errorView;
    }

    public TextView getLoadingMsgView() {
        return loadingMsgView;
    }

    public ProgressBar getLoadingProgressView() {
        return loadingProgressView;
    }
}
