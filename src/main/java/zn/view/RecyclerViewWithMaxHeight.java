/*
 * Reads android:maxHeight once at construction and rewrites the height measure spec before the
 * normal RecyclerView measurement.
 */
package zn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose height stays within the layout's android:maxHeight (no cap when none is given).
 */
public class RecyclerViewWithMaxHeight extends RecyclerView {
    private int maxHeight = 0;

    public RecyclerViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});
        // A missing attribute yields 0, which turns the cap off.
        maxHeight = array.getDimensionPixelSize(0, 0);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (maxHeight > 0) {
            // With an UNSPECIFIED parent the cap alone is the limit; otherwise the smaller value
            // wins, e.g. cap 300 and parent 500 give AT_MOST 300.
            int size = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                    ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
            heightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
