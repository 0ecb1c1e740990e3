// Stand-in for titlebar's CommonTitleBar: a bar with a back button on the left (a drawn arrow),
// a title in the centre and a text on the right.
package com.wuhenzhizao.titlebar.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public class CommonTitleBar extends FrameLayout {
    private final ImageButton leftImageButton;
    private final TextView centerTextView, rightTextView;

    /**
     * This stub ignores title bar attributes set in XML, such as a centre text or bar colour,
     * unlike CommonTitleBar, which reads them from attrs.
     */
    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        Path arrow = new Path();
        arrow.moveTo(0, 12);
        arrow.lineTo(16, 2);
        arrow.lineTo(16, 22);
        arrow.close();
        ShapeDrawable arrowDrawable = new ShapeDrawable(new PathShape(arrow, 24, 24));
        arrowDrawable.getPaint().setColor(Color.WHITE);
        arrowDrawable.setIntrinsicWidth(size);
        arrowDrawable.setIntrinsicHeight(size);
        leftImageButton = new ImageButton(context, null, android.R.attr.actionButtonStyle);
        leftImageButton.setImageDrawable(arrowDrawable);
        leftImageButton.setContentDescription("返回");
        addView(leftImageButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
        centerTextView = text(Gravity.CENTER);
        centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightTextView = text(Gravity.END | Gravity.CENTER_VERTICAL);
        rightTextView.setPadding(size / 2, size / 2, size / 2, size / 2);
    }

    private TextView text(int gravity) {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    public ImageButton getLeftImageButton() {
        return leftImageButton;
    }

    public TextView getCenterTextView() {
        return centerTextView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }
}
