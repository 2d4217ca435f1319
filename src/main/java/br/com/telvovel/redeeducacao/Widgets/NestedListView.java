/*
 * Measures the list at the full height of all its items and writes that height into its layout
 * params, so the list does not scroll itself and can sit inside another scrolling container.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NestedListView extends ListView {

	public NestedListView(Context context) {
		super(context);
	}
	public NestedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
public NestedListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

/**
 * Measures the full height of all items so the list does not scroll by itself.
 */
@Override
public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec's size bits can hold, so
        // AT_MOST with it lets the list measure every item.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, 
                                                        MeasureSpec.AT_MOST); 
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Requires layout params to exist, i.e. the view must already be attached to a parent.
        params.height = getMeasuredHeight();
}
}
