/*
 * Computes per-item spacing for grid and staggered-grid RecyclerView layouts, splitting mSpacing
 * across the columns so that every column keeps the same width. getItemOffsets reads the item's
 * column and row from the layout manager. It then fills outRect either with edge spacing, where
 * outer gaps equal inner gaps, or with gaps only between items. Leading items before
 * mStartFromSize and the last mEndFromSize items are left untouched; set these counts through the
 * chained setters before layout.
 */
package com.norravia.thd.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 *@Description: 网格布局
 */

public class GridItemSpace extends RecyclerView.ItemDecoration {
    /**
     * Items per row, recomputed on every getItemOffsets call from the layout manager rather than
     * set in the constructor.
     */
    private int mSpanCount;
    private int mSpacing;
    private boolean mIncludeEdge;
    private int mStartFromSize; // 顶部开始不显示
    /**
     * The default of 1 means the last item gets no spacing unless setEndFrom or setNoShowSpace
     * changes it.
     */
    private int mEndFromSize = 1; // 结尾从倒数第几位开始不显示

    /**
     * Position, counted from mStartFromSize, of the first full-span staggered item found within
     * the first mSpanCount positions; -1 until one is found, and it stays set for the life of the
     * decoration.
     */
    private int fullPosition = -1;

    /**
     * Defaults to including edge spacing.
     */
    public GridItemSpace(int space) {
        this(space, true);
    }

    public GridItemSpace(int space, boolean includeEdge) {
        this.mSpacing = space;
        this.mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();
        // 在指定位置不显示
        if (pos >= mStartFromSize && pos <= itemCount - 1 - mEndFromSize) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            int column = 0;
            int row = -1;
            boolean isFullSpan = false; // 是否需要使用全跨距
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
                int totalSpanCount = gridLayoutManager.getSpanCount();// 获取总共可以放的份数
                int spanSize = spanSizeLookup.getSpanSize(pos); // 每个item占的份数
                // Example: 4 total spans and spanSize 2 give 2 items per row.
                mSpanCount = totalSpanCount / spanSize;        // 获取每行item个数
                int spanIndex = spanSizeLookup.getSpanIndex(pos, totalSpanCount);   // 获取item从左开始的份数

                // Column in item units: spanIndex 2 with spanSize 2 gives column 1.
                column = spanIndex / spanSize;
                // Subtracting mStartFromSize makes the first spaced row 0 when each skipped
                // leading item fills its own row.
                row = spanSizeLookup.getSpanGroupIndex(pos, totalSpanCount) - mStartFromSize;
                isFullSpan = false;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                column = lp.getSpanIndex();
                isFullSpan = lp.isFullSpan();
                // Staggered layouts expose no row index, so -1 routes the first-row test to the
                // position-based branch.
                row = -1;
                mSpanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            }

            int position = pos - mStartFromSize;
            if (mIncludeEdge) {
                if (isFullSpan) {
                    outRect.left = 0;
                    outRect.right = 0;
                } else {
                    // Example with spacing 12 and 3 columns: column 0 gets left 12 and right 4,
                    // column 1 gets 8 and 8, column 2 gets 4 and 12, so each item loses 16 and
                    // every gap is 12.
                    outRect.left = mSpacing - column * mSpacing / mSpanCount;
                    outRect.right = (column + 1) * mSpacing / mSpanCount;
                }

                // 判断是否在第一行
                if (row > -1) {
                    // Only the first row gets top spacing; every row gets bottom spacing below.
                    if (row < 1 && position < mSpanCount) {
                        outRect.top = mSpacing;
                    }
                } else {
                    if (fullPosition == -1 && position < mSpanCount && isFullSpan) {
                        fullPosition = position;
                    }
                    // In a staggered grid the first row is the first mSpanCount positions, cut
                    // short at an earlier recorded full-span item.
                    boolean isFirstRow = position < mSpanCount && (fullPosition == -1 || position < fullPosition);
                    if (isFirstRow) {
                        outRect.top = mSpacing;
                    }
                }
                outRect.bottom = mSpacing;
            } else {
                if (isFullSpan) {
                    outRect.left = 0;
                    outRect.right = 0;
                } else {
                    // Example with spacing 12 and 3 columns: column 0 gets 0 and 8, column 1 gets
                    // 4 and 4, column 2 gets 8 and 0, so inner gaps are 12 and the outer edges get
                    // none.
                    outRect.left = column * mSpacing / mSpanCount;
                    outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
                }
                // 判断不是在第一行的时候
                if (row > -1) {
                    if (row >= 1) {
                        outRect.top = mSpacing;
                    }
                } else {
                    if (fullPosition == -1 && position < mSpanCount && isFullSpan) {
                        fullPosition = position;
                    }
                    // 当前item位于第一行时顶部不留间距
                    boolean isFirstRow = position < mSpanCount && (!isFullSpan || position == 0) && (fullPosition == -1 || position == 0);
                    // A full-span item counts as first row only at position 0, and once
                    // fullPosition is recorded only position 0 stays without top spacing.
                    if (!isFirstRow) {
                        outRect.top = mSpacing;
                    }
                }
            }
        }
    }

    public GridItemSpace setEndFrom(int endFrom) {
        this.mEndFromSize = endFrom;
        return this;
    }

    public GridItemSpace setNoShowSpace(int startFrom, int endFrom) {
        this.mStartFromSize = startFrom;
        this.mEndFromSize = endFrom;
        return this;
    }
}
