/*
 * Supplies a two-page help pager: each position maps to a HelpFragment built from a layout, plus a
 * tab title read from string resources through the stored Context.
 */
package br.com.telvovel.redeeducacao.Adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.telvovel.redeeducacao.Models.HelpFragment;
import br.com.telvovel.redeeducacao.R;

public class HelpPagerAdapter extends FragmentPagerAdapter {

    private Context mcontext;
    public HelpPagerAdapter(Context context, @NonNull FragmentManager fm) {
        super(fm);
        mcontext = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Only position 1 gets the professor layout; any other position, including out-of-range
        // ones, gets the aluno layout.
        if(position != 1){
            return HelpFragment.createInstance(R.layout.fragment_help_tab_aluno);
        }else{
            return HelpFragment.createInstance(R.layout.fragment_help_tab_professor);
        }

    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        if(position != 1){
            return mcontext.getString(R.string.help_aluno);
        }else{
            return mcontext.getString(R.string.help_professor);
        }
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two branches in getItem and getPageTitle.
        return 2;
    }
}
