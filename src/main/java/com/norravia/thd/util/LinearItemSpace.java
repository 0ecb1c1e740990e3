/*
 * Reserves a gap after each item of a LinearLayoutManager list and paints a divider into that gap.
 * getItemOffsets adds mDividerHeight below each item in a vertical list, or to its right in a
 * horizontal one. onDraw paints a strip of the same size at the same place for each attached
 * child. The divider is the theme's listDivider, a given drawable, or a solid colour through
 * mPaint; when both a drawable and a paint are set, both are drawn. The orientation passed in must
 * match the list's, so that the strip lands in the reserved gap.
 */
package com.norravia.thd.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 *@Description: 线性布局
 */

public class LinearItemSpace extends RecyclerView.ItemDecoration {

    /**
     * Thickness in pixels of both the gap and the drawn strip; the theme-only constructor keeps 2
     * whatever the drawable's own size.
     */
    private int mDividerHeight = 2;

    /**
     * Theme attribute read for the default divider drawable.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    // 列表的方向：LinearLayoutManager.VERTICAL或LinearLayoutManager.HORIZONTAL
    private int mOrientation;
    private Drawable mDivider;
    /**
     * Created only by the colour constructor; while it is null, the rectangle drawing is skipped.
     */
    private Paint mPaint;

    public LinearItemSpace(Context context, int orientation) {
        // Any value other than the two LinearLayoutManager orientations throws
        // IllegalArgumentException.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        mOrientation = orientation;
        // Reads listDivider from the context's theme; if the theme does not define it, mDivider is
        // null and only mPaint, if set, draws.
        final TypedArray array = context.obtainStyledAttributes(ATTRS);
        mDivider = array.getDrawable(0);
        array.recycle();
    }

    public LinearItemSpace(Context context, int orientation, int drawableId) {
        this(context, orientation);
        // Replaces the theme divider set by the delegated constructor.
        mDivider = ContextCompat.getDrawable(context, drawableId);
        // Taken from the drawable's intrinsic height; drawables without one (-1) keep the default.
        if (mDivider.getIntrinsicHeight() >= 0) {
            mDividerHeight = mDivider.getIntrinsicHeight();
        }
    }

    public LinearItemSpace(Context context, int orientation, int dividerHeight, int dividerColor) {
        this(context, orientation);
        // Used directly as pixels, and the paint colour fills the whole strip.
        mDividerHeight = dividerHeight;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(dividerColor);
        //Paint.Style.FILL ： 填充内部；
        //Paint.Style.FILL_AND_STROKE ： 填充内部和描边；
        //Paint.Style.STROKE ： 仅描边
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Space is reserved below each item in a vertical list, to the right of it in a horizontal one.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            // set() overwrites whatever the super call put in outRect.
            outRect.set(0, 0, 0, mDividerHeight);
        } else {
            outRect.set(0, 0, mDividerHeight, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // VERTICAL draws a strip below each child, in the gap reserved by getItemOffsets. The other
        // orientation draws one to the right of each child.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    /**
     * 横向
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        // The strip spans the padded width.
        int left = parent.getPaddingLeft();
        // The measured width minus padding gives the strip's right edge, so the strip spans the
        // padded content width.
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        // Only attached children are visited, so the last visible item also gets a divider below
        // it.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top2;//top2表示每个分隔线的起始位置
            int bottom2; //bottom2表示每个分隔线的结束位置
            // Example: child bottom 300, bottom margin 0, height 2 draws from y 300 to 302,
            // exactly the gap getItemOffsets added.
            top2 = child.getBottom() + layoutParams.bottomMargin;//系统已经算好了偏移量
            bottom2 = top2 + mDividerHeight;//要给到getItemOffsets
            if (mDivider != null) {
                //mDivider表示分隔线图片，也就是直接绘制图片
                mDivider.setBounds(left, top2, right, bottom2);
                mDivider.draw(c);
            }
            if (mPaint != null) {
                // 直接绘制矩形分隔线
                c.drawRect(left, top2, right, bottom2, mPaint);
            }
        }
    }

    /**
     * 纵向
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        // Vertical strips run over the padded height of the list.
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left2;
            int right2;
            // Example: child right 200, right margin 4, height 2 draws from x 204 to 206.
            left2 = child.getRight() + layoutParams.rightMargin;//系统已经算好了偏移量
            right2 = left2 + mDividerHeight;
            if (mDivider != null) {
                //mDivider表示分隔线图片，也就是直接绘制图片
                mDivider.setBounds(left2, top, right2, bottom);
                mDivider.draw(c);
            }
            if (mPaint != null) {
                // 直接绘制矩形分隔线
                c.drawRect(left2, top, right2, bottom, mPaint);
            }
        }
    }
}
