/*
 * Stand-in for the slide base class of the intro library that no registry serves for AndroidX.
 * A slide is a Fragment that names its colour resources; IntroBaseActivity paints them.
 */
package intro;

import androidx.fragment.app.Fragment;

public abstract class SlideFragment extends Fragment {
    // Background colour resource of this slide.
    public abstract int backgroundColor();

    // Button colour resource of this slide.
    public abstract int buttonsColor();
}
