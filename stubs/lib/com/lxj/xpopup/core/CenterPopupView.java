// Stand-in for XPopup's CenterPopupView: the popup's content (getImplLayoutId, or views added by
// XPopup.Builder) shown in an android.app.Dialog.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class CenterPopupView extends FrameLayout {
    public boolean dismissOnTouchOutside = true, dismissOnBackPressed = true;
    /** Where the dialog's window sits: Gravity flags and an offset in pixels. */
    public int gravity = Gravity.CENTER, x, y;
    private Dialog dialog;

    public CenterPopupView(Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected void onCreate() {
    }

    protected int getMaxWidth() {
        return 0;
    }

    protected int getMaxHeight() {
        return 0;
    }

    public View getPopupImplView() {
        return getChildAt(0);
    }

    public void show() {
        if (dialog == null) {
            if (getChildCount() == 0) {
                LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this);
            }
            setMinimumHeight(getMinimumHeight());
            dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this);
            // Android's Dialog does not close on an outside touch while it is not cancelable, so
            // here dismissOnTouchOutside has an effect only when dismissOnBackPressed is true,
            // unlike XPopup, where the two are independent.
            dialog.setCancelable(dismissOnBackPressed);
            if (dismissOnBackPressed) {
                dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
            }
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = gravity;
            lp.x = x;
            lp.y = y;
            dialog.getWindow().setAttributes(lp);
            onCreate();
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(limit(widthMeasureSpec, getMaxWidth()), limit(heightMeasureSpec, getMaxHeight()));
    }

    private static int limit(int spec, int max) {
        boolean over = MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(spec) > max;
        return max > 0 && over ? MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST) : spec;
    }
}
