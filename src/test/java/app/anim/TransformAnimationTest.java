package app.anim;

import static org.junit.Assert.*;

import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransformAnimationTest {
    private static View laidOut() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(100, 200, 200, 250);
        return view;
    }

    @Test
    public void oneAnimationPerViewWhileItStaysTheViewsAnimation() {
        View view = laidOut();
        TransformAnimation first = TransformAnimation.forView(view);
        assertSame(first, TransformAnimation.forView(view));
        assertSame(first, view.getAnimation());
        view.setAnimation(new AlphaAnimation(0, 1));
        assertNotSame(first, TransformAnimation.forView(view));
    }

    @Test
    public void positionsBecomeTranslations() {
        TransformAnimation animation = TransformAnimation.forView(laidOut());
        animation.setX(150);
        animation.setY(180);
        assertEquals(50f, animation.translationX, 0f);
        assertEquals(-20f, animation.translationY, 0f);
        assertEquals(150f, animation.getX(), 0f);
    }

    @Test
    public void boundsScaleAboutThePivotThenTranslateIntoTheParent() {
        View view = laidOut();
        TransformAnimation animation = TransformAnimation.forView(view);
        RectF bounds = new RectF();
        animation.scaleX = 2f;
        animation.computeBounds(bounds, view);
        assertEquals(new RectF(50, 200, 250, 250), bounds);

        animation.hasPivot = true;
        animation.pivotX = 0;
        animation.translationY = 10;
        animation.computeBounds(bounds, view);
        assertEquals(new RectF(100, 210, 300, 260), bounds);

        animation.scaleX = -1f;
        animation.computeBounds(bounds, view);
        assertTrue(bounds.left <= bounds.right);
    }
}
