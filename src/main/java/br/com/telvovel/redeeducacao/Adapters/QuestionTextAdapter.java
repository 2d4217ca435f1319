/*
 * Backs a ViewPager with a list of ready-made views held by the adapter itself. The pager attaches
 * a view to its container when it instantiates a page and detaches it when it destroys the page.
 * The view stays in the list, so the page can be attached again later. Views are added at the end
 * or at a given index, and the list is emptied only through clearViews. hideAll and showAll fade
 * every held view.
 */
package br.com.telvovel.redeeducacao.Adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class QuestionTextAdapter extends PagerAdapter {
    private ArrayList<View> views = new ArrayList<View>();

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // A view's page index is its list index; a view no longer in the list returns
        // POSITION_NONE so the pager drops its page.
        int index = this.views.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Detaches the view from the pager but keeps it in the list, so the page can be
        // instantiated again.
        container.removeView(views.get(position));
    }

    /**
     * Inserting shifts later views one index to the right; the pager is told only when
     * notifyChange is true.
     */
    public int addView(View v, int position, boolean notifyChange) {
        views.add(position, v);
        if(notifyChange) {
            notifyDataSetChanged();
        }
        return position;
    }

    /**
     * Detaching and reattaching the adapter makes the pager discard every page before and after
     * the list is emptied.
     */
    public void clearViews(ViewPager pager) {
        pager.setAdapter(null);
        views.clear();
        pager.setAdapter(this);
    }

    // add "view" to right
    public int addView(View v) {
        return addView(v, views.size(), false);
    }

    public int addView(View v, boolean notifyCh) {
        return addView(v, views.size(), notifyCh);
    }

    /**
     * Fades each view to fully transparent; the views stay in place and keep receiving touches.
     */
    public void hideAll() {
        for(int i = 0; i < views.size(); i++) {
            views.get(i).animate().alpha(0).start();
        }
    }

    public void showAll() {
        for(int i = 0; i < views.size(); i++) {
            views.get(i).animate().alpha(1).start();
        }
    }
}
