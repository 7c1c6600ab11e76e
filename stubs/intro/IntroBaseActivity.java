/*
 * Stand-in for the activity of the intro library that no registry serves for AndroidX: a pager of
 * slides with Skip and Next/Done, painted in each slide's colours.
 */
package intro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class IntroBaseActivity extends AppCompatActivity {
    public final List<SlideFragment> slides = new ArrayList<>();
    public LinearLayout root;
    public ViewPager pager;
    public Button skipButton;
    public Button nextButton;
    public TextView indicator;
    public final SlideHolder slideHolder = new SlideHolder();

    public interface ViewSetter {
        void apply(View view, float value);
    }

    // Applies a setter to each slide as it scrolls, with the slide's visible fraction (1 centred, 0 off screen).
    public class SlideHolder {
        public void applyToEach(ViewSetter setter) {
            pager.setPageTransformer(false, (page, position) -> setter.apply(page, 1 - Math.min(1f, Math.abs(position))));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                paint();
            }
        });
        skipButton = new Button(this);
        skipButton.setText("Skip");
        skipButton.setTextColor(Color.WHITE);
        skipButton.setOnClickListener(v -> onFinishIntro());
        indicator = new TextView(this);
        indicator.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        indicator.setGravity(android.view.Gravity.CENTER);
        nextButton = new Button(this);
        nextButton.setTextColor(Color.WHITE);
        nextButton.setOnClickListener(v -> {
            if (pager.getCurrentItem() + 1 < slides.size()) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                onFinishIntro();
            }
        });
        LinearLayout bar = new LinearLayout(this);
        bar.addView(skipButton);
        bar.addView(indicator);
        bar.addView(nextButton);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(bar, -1, -2);
        setContentView(root);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        pager.getAdapter().notifyDataSetChanged();
        paint();
    }

    // Shows or hides Skip.
    public void setIntroMode(boolean showSkip) {
        skipButton.setVisibility(showSkip ? View.VISIBLE : View.GONE);
    }

    public SlideHolder getSlideHolder() {
        return slideHolder;
    }

    // Called on Skip, and on Done at the last slide.
    public void onFinishIntro() {
    }

    public void paint() {
        int position = pager.getCurrentItem();
        SlideFragment slide = slides.get(position);
        int background = ContextCompat.getColor(this, slide.backgroundColor());
        int buttons = ContextCompat.getColor(this, slide.buttonsColor());
        root.setBackgroundColor(background);
        skipButton.setBackgroundColor(buttons);
        nextButton.setBackgroundColor(buttons);
        indicator.setTextColor(buttons);
        indicator.setText((position + 1) + " / " + slides.size());
        nextButton.setText(position + 1 < slides.size() ? "Next" : "Done");
    }
}
