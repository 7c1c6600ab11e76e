package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.gartenia.android.speed_changer_trial.R;

import intro.SlideFragment;

/**
 * backgroundColor and buttonsColor return this slide's color resource ids. onCreateView inflates
 * without attaching, leaving attachment to the container's owner.
 */
public class SecondSlideFragment extends SlideFragment{
    @Override
    public int backgroundColor() {
        return R.color.second_slide_background;
    }

    @Override
    public int buttonsColor() {
        return R.color.second_slide_buttons;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_slide0, container, false);
    }
}
