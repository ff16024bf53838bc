/*
 * Arranges child views left to right and wraps to a new line when the next child would cross the
 * right padding. onMeasure measures each visible child and, for each line, records its child count
 * and summed width in childrenPerLine, lineWidths and lineCount. onLayout reads those three fields
 * to spread a line's leftover width among its children and to stretch the line's last child to the
 * line's right edge. onLayout therefore needs a preceding onMeasure, because the arrays are only
 * created there. Every child must carry FlowLayout.LayoutParams, since both passes cast to it for
 * the spacing after and below each child.
 */
package com.torlerio.supersimpleshoppinglist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup
{
    /**
     * Visible-child count for each line, indexed by line number; sized to the child count because
     * there can't be more lines than children.
     */
    private int[] childrenPerLine;
    /**
     * Number of lines filled by the last measure; zero when there are no children.
     */
    private int lineCount;
    /**
     * Each line's child widths plus the horizontal spacing between them, with the trailing spacing
     * removed.
     */
    private int[] lineWidths;

    public FlowLayout(Context context)
    {
        super(context);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams)
    {
        // Only FlowLayout.LayoutParams pass, because both passes read spacing from that type.
        return layoutParams instanceof FlowLayout.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Default spacing is 1 pixel horizontally and 1 pixel vertically.
        return new FlowLayout.LayoutParams(1, 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int childCount = getChildCount();
        int width = right - left;
        int childLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int childTop = paddingTop;
        int line = 0;
        int extraSpace;
        int lineRight;

        // With no first line recorded there is nothing to place, and lineWidths[0] or
        // childrenPerLine[0] are divisors just below, so zero must stop here.
        if(lineWidths.length == 0 || lineWidths[0] == 0)
        {
            return;
        } else if(lineWidths[0] != 0 && childrenPerLine[0] == 0) {
            return;
        }

        // Integer division makes this true only when the width is at least three times the first
        // line's content: 900/300 is 3, but 899/300 is 2.
        if(width / lineWidths[0] > 2)
        {
            if(lineCount == 1)
            {
                // A lone short line is capped at half the width rather than stretched across the
                // row: width 800, content 200, no padding and 2 children gives lineRight 400 and
                // (400-200)/2 = 100 extra each.
                lineRight = width / 2;
                extraSpace = (lineRight - lineWidths[0] - getPaddingLeft() - getPaddingRight()) / childrenPerLine[line];
            } else {
                // A first line followed by others fills the whole width: width 600, content 400,
                // 20 padding each side and 4 children gives (600-400-40)/4 = 40 extra each.
                extraSpace = width - lineWidths[line] - getPaddingLeft() - getPaddingRight();
                extraSpace /= childrenPerLine[line];
                lineRight = width - getPaddingRight();
            }
        } else {
            extraSpace = width - lineWidths[line] - getPaddingLeft() - getPaddingRight();
            extraSpace /= childrenPerLine[line];
            lineRight = width - getPaddingRight();
        }

        int lineChildIndex = 0;
        int lineHeight = 0;

        for(int childIndex = 0; childIndex < childCount; childIndex++)
        {
            View childView = getChildAt(childIndex);

            // Gone children take no space in either pass.
            if(childView.getVisibility() != View.GONE)
            {
                int childWidth = childView.getMeasuredWidth();
                int childHeight = childView.getMeasuredHeight();
                FlowLayout.LayoutParams flowParams = (FlowLayout.LayoutParams)childView.getLayoutParams();
                // 1-based position of this child on the current line, compared with
                // childrenPerLine to find the line's last child.
                lineChildIndex++;

                if(childLeft + childWidth + getPaddingRight() > width && childIndex != 0)
                {
                    // Starting a new line moves down by the finished line's tallest child plus its
                    // spacing and restarts the count at this child.
                    childLeft = getPaddingLeft();
                    childTop += lineHeight;
                    lineHeight = 0;
                    lineChildIndex = 1;
                    line++;

                    // A next line with no recorded width or children ends the pass; the remaining
                    // children aren't laid out here.
                    if(lineWidths[line] == 0)
                    {
                        break;
                    } else if(childrenPerLine[line] == 0)
                    {
                        break;
                    }
                    // The last of several lines gets the same half-width cap when its content is
                    // under a third of the width, so a short final line isn't stretched.
                    if(line == lineCount - 1)
                    {
                        if(width / lineWidths[line] > 2)
                        {
                            lineRight = width / 2;
                            extraSpace = (lineRight - lineWidths[line] - getPaddingLeft() - getPaddingRight()) / childrenPerLine[line];
                        } else {
                            extraSpace = width - lineWidths[line] - getPaddingLeft() - getPaddingRight();
                            extraSpace /= childrenPerLine[line];
                            lineRight = width - getPaddingRight();
                        }
                    } else if (childrenPerLine[line] == 0)
                    {
                        extraSpace = width - lineWidths[line] - getPaddingLeft() - getPaddingRight();
                    } else {
                        // Middle lines spread their leftover width over their children and end at
                        // the right padding.
                        extraSpace = width - lineWidths[line] - getPaddingLeft() - getPaddingRight();
                        extraSpace /= childrenPerLine[line];
                        lineRight = width - getPaddingRight();
                    }
                }

                // The line advance comes from the tallest child on the line plus its vertical
                // spacing.
                lineHeight = Math.max(lineHeight, childView.getMeasuredHeight() + flowParams.verticalSpacing);

                // The last child on a line reaches to lineRight, which also absorbs the
                // integer-division remainder: 100 leftover over 3 children is 33 each, and the
                // last child covers the 1 pixel left.
                if(lineChildIndex == childrenPerLine[line])
                {
                    childView.layout(childLeft, childTop, lineRight, childTop + childHeight);
                } else {
                    childView.layout(childLeft, childTop, childLeft + childWidth + extraSpace, childTop + childHeight);
                }

                // The advance includes extraSpace, so the next child starts after the widened
                // previous one.
                childLeft += childWidth + extraSpace + flowParams.horizontalSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        // The arrays are rebuilt on every measure, so line data always reflects the current
        // children.
        childrenPerLine = new int[childCount];
        lineWidths = new int[childCount];
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int childHeightSpec;

        // Under AT_MOST and EXACTLY, children get the same height limit; in any other mode they are
        // measured UNSPECIFIED.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST)
        {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
        } else {
            if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
                childHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
        }

        int line = 0;
        int lineHeight = 0;
        int lineChildren = 0;
        int lastSpacing = 0;

        for(int childIndex = 0; childIndex < childCount; childIndex++)
        {
            View childView = getChildAt(childIndex);

            if(childView.getVisibility() != View.GONE)
            {
                FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams)childView.getLayoutParams();
                // Each child may be as wide as the whole given width; its height follows
                // childHeightSpec.
                childView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), childHeightSpec);
                int childWidth = childView.getMeasuredWidth();

                if((childLeft + childWidth + getPaddingRight() > width) && childIndex != 0) {
                    childLeft = getPaddingLeft();
                    childTop += lineHeight;
                    // This removes the spacing after the finished line's last child. Children of
                    // 100 and 80 with 10 spacing give 100+10+80+10-10 = 190.
                    lineWidths[line] -= lastSpacing;
                    line++;
                    // The current child opens the new line, so the count restarts at 1, not 0.
                    lineChildren = 1;
                    lineHeight = 0;
                } else {
                    lineChildren++;
                }

                // Written on every child, so the slot ends holding the line's full count.
                childrenPerLine[line] = lineChildren;
                lineWidths[line] += childWidth + layoutParams.horizontalSpacing;
                childLeft += childWidth + layoutParams.horizontalSpacing;
                lastSpacing = layoutParams.horizontalSpacing;
                lineHeight = Math.max(lineHeight, childView.getMeasuredHeight() + layoutParams.verticalSpacing);

                // The bottom spacing of the final child is dropped from the height, but only when
                // that last child is itself visible.
                if(childIndex == childCount - 1)
                {
                    lineHeight -= layoutParams.verticalSpacing;
                }
            }
        }

        if(childCount > 0)
        {
            // The final line never wraps, so its trailing spacing is removed here instead.
            lineWidths[line] -= lastSpacing;
        }

        // With children, line is always below childCount and lineCount is line + 1; with none,
        // both are 0.
        if(line < childCount)
        {
            lineCount = (line + 1);
        } else {
            lineCount = childCount;
        }

        // UNSPECIFIED takes the content height. AT_MOST shrinks to the content only when that
        // is below the limit. EXACTLY keeps the given height.
        if(View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
        {
            height = childTop + lineHeight + getPaddingBottom();
        } else if(View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST && childTop + lineHeight + getPaddingBottom() < height)
        {
            height = childTop + lineHeight + getPaddingBottom();
        }

        // The width is the spec's size in every mode; only the height shrinks to fit.
        setMeasuredDimension(width, height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public LayoutParams(int horizontal, int vertical)
        {
            // The base width and height are set to 0; only the two spacing values are read by this
            // layout.
            super(0,0);
            horizontalSpacing = horizontal;
            verticalSpacing = vertical;
        }
    }
}
