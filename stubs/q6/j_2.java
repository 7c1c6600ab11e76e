/*
 * Stand-in for the slide base class of the intro library that no registry serves for AndroidX.
 * A slide is a Fragment that names its colour resources; IntroBaseActivity paints them.
 */
package q6;

import androidx.fragment.app.Fragment;

public abstract class j_2 extends Fragment {
    // Background colour resource of this slide.
    public abstract int M1();

    // Button colour resource of this slide.
    public abstract int N1();
}
