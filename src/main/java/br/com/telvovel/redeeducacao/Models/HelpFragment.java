/*
 * Fragment that shows a single help layout picked by the caller. createInstance stores the layout
 * resource id in the fragment's arguments, onCreate reads it back, and onCreateView inflates it,
 * falling back to the student help layout when the fragment has no arguments.
 */
package br.com.telvovel.redeeducacao.Models;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.telvovel.redeeducacao.R;

public class HelpFragment extends Fragment {
//region Parameters
    private int helpLayout = R.layout.fragment_help_tab_aluno;

    public static HelpFragment createInstance(int layout){
        HelpFragment helpFragment = new HelpFragment();
        Bundle args = new Bundle();
        // Arguments are kept by the fragment framework when it recreates the fragment, so the
        // chosen layout survives that recreation.
        args.putInt("LAYOUT", layout);
        helpFragment.setArguments(args);
        return helpFragment;
    }
//endregion

//region Lifecycle Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an arguments Bundle the default layout stays. A Bundle lacking the "LAYOUT" key
        // would make getInt return 0.
        if( getArguments() != null ) {
            helpLayout = getArguments().getInt("LAYOUT");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(helpLayout, container, false);
    }
//endregion
}
