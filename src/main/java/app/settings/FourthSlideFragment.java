package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.gartenia.android.speed_changer_trial.R;

import q6.j_2;

/**
 * M1 and N1 return this slide's color resource ids. onCreateView inflates without attaching, leaving
 * attachment to the container's owner.
 */
public class FourthSlideFragment extends j_2{
    @Override
    public int M1() {
        return R.color.fourth_slide_background;
    }

    @Override
    public int N1() {
        return R.color.fourth_slide_buttons;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_slide4, container, false);
    }
}
