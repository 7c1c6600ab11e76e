/*
 * Applies rotation, scale, translation and alpha to a view through the legacy view-animation path,
 * using a zero-length Animation whose fill-after transformation is rebuilt from the public fields
 * on every frame. forView keeps one instance per view in a weak map. applyTransform builds the
 * matrix in three steps: rotation about the pivot, then scale with the pivot held fixed, then
 * translation. computeBounds runs that matrix to find the drawn rectangle in parent coordinates.
 * The translation setters capture the old bounds, change the field, then invalidate the union of
 * old and new bounds in the parent.
 */
package app.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * This class directly rotates, scales, or translates the content of the view to animate it.
 */
public final class TransformAnimation extends Animation {
	/**
	 * Weak keys let a detached view be collected, and the value reaches the view only through a
	 * WeakReference.
	 */
	public static final WeakHashMap<View, TransformAnimation> animationsByView =
			new WeakHashMap<>();
	public static final boolean PRE_HONEYCOMB =
		Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;
	
	public float rotationX, rotationY, rotationZ, alpha;
	public float translationX, translationY;
	public float scaleX, scaleY;
	public float pivotX, pivotY;
	/**
	 * When false, applyTransform uses the view's center and ignores pivotX and pivotY.
	 */
	public boolean hasPivot;
	
	/**
	 * Shared camera, which applyTransform wraps in save/restore so rotations do not pile up
	 * between calls.
	 */
	public final Camera camera;

	public final WeakReference<View> targetView;
	public final RectF oldBounds, newBounds;
	/**
	 * Scratch matrix, reset by each computeBounds call.
	 */
	public final Matrix matrix;
	
	public TransformAnimation(View target) {
		this.camera = new Camera();
		this.oldBounds = new RectF();
		this.newBounds = new RectF();
		this.matrix = new Matrix();
		scaleX = scaleY = alpha = 1.0f;
		// Zero duration with fill-after keeps the last transformation applied, so field changes
		// show on the next draw.
		setDuration(0L);
		setFillAfter(true);
		target.setAnimation(this);
		targetView = new WeakReference<>(target);
	}
	
	public static TransformAnimation forView(View target) {
		TransformAnimation animation = animationsByView.get(target);
		// A cached instance is reused only while it is still the view's animation; otherwise a
		// fresh one starts again from identity values.
		if (animation == null || animation != target.getAnimation()) {
			animation = new TransformAnimation(target);
			animationsByView.put(target, animation);
		}
		return animation;
	}
	
	/**
	 * Example: a 100x50 view at left 10, top 20 with only translationX 5 maps to 15, 20, 115, 70.
	 */
	public final void computeBounds(RectF output, View view) {
		output.set(0f, 0f, view.getWidth(), view.getHeight());
		Matrix matrix = this.matrix;
		matrix.reset();
		applyTransform(matrix, view);
		matrix.mapRect(output);
		output.offset(view.getLeft(), view.getTop());
		if (output.right < output.left) {
			final float f = output.left;
			output.left = output.right;
			output.right = f;
		}
		if (output.bottom < output.top) {
			final float f = output.top;
			output.top = output.bottom;
			output.bottom = f;
		}
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation transformation) {
		final View v = targetView.get();
		if (v != null) {
			transformation.setAlpha(alpha);
			applyTransform(transformation.getMatrix(), v);
		}
	}
	
	public float getX() {
		final View v = targetView.get();
		return v == null ? 0 : v.getLeft() + translationX;
	}
	
	public float getY() {
		final View v = targetView.get();
		return v == null ? 0 : v.getTop() + translationY;
	}
	
	public final void invalidateBounds() {
		final View v = targetView.get();
		if (v != null) {
			// Invalidation goes to the parent because transformed content can draw outside the
			// view's own bounds.
			View p = (View) v.getParent();
			if (p != null) {
				RectF rect = newBounds;
				computeBounds(rect, v);
				// Adds the bounds captured before the change so the vacated area repaints too;
				// floor and ceil round outward.
				rect.union(oldBounds);
				p.invalidate(
						(int) Math.floor(rect.left), (int) Math.floor(rect.top),
						(int) Math.ceil(rect.right), (int) Math.ceil(rect.bottom));
			}
		}
	}
	
	public final void captureBounds() {
		final View v = targetView.get();
		if (v != null) {
			computeBounds(oldBounds, v);
		}
	}
	
	/**
	 * Example: left 10, width 20, translation 0 to 5 invalidates 10..35; an unchanged value does
	 * nothing.
	 */
	public void setTranslationX(float x) {
		if (translationX != x) {
			captureBounds();
			translationX = x;
			invalidateBounds();
		}
	}
	
	public void setTranslationY(float y) {
		if (translationY != y) {
			captureBounds();
			translationY = y;
			invalidateBounds();
		}
	}
	
	public void setX(float x) {
		View view = targetView.get();
		if (view != null) {
			setTranslationX(x - view.getLeft());
		}
	}
	
	public void setY(float y) {
		View view = targetView.get();
		if (view != null) {
			setTranslationY(y - view.getTop());
		}
	}
	
	/**
	 * t is overwritten only when a rotation is set; otherwise scale and translation are appended
	 * to whatever it holds.
	 */
	public final void applyTransform(final Matrix t, final View v) {
		final float viewWidth = v.getWidth();
		final float viewHeight = v.getHeight();
		
		final float pivotX = this.hasPivot ? this.pivotX : viewWidth / 2;
		final float pivotY = this.hasPivot ? this.pivotY : viewHeight / 2;
		
		final float rotateX = this.rotationX;
		final float rotateY = this.rotationY;
		final float rotateZ = this.rotationZ;
		if (rotateX != 0f || rotateY != 0f || rotateZ != 0f) {
			Camera c = this.camera;
			c.save();
			c.rotateX(rotateX);
			c.rotateY(rotateY);
			c.rotateZ(-rotateZ);
			c.getMatrix(t);
			c.restore();
			
			// Moving the pivot to the origin and back makes the camera rotation turn about the
			// pivot.
			t.preTranslate(-pivotX, -pivotY);
			t.postTranslate(pivotX, pivotY);
		}
		
		final float sx = this.scaleX;
		final float sy = this.scaleY;
		if (sx != 1.0f || sy != 1.0f) {
			// Example: width 100, pivotX 50, sx 2 gives offset -50, so x 50 scales to 100 and
			// returns to 50.
			t.postScale(sx, sy);
			// Offset according to the pivot point.
			// The amount of offset depends on how far the pivot point is offset from the center,
			// and how much the size has changed because of the scaling.
			t.postTranslate(-(pivotX / viewWidth) * ((sx * viewWidth) - viewWidth),
							-(pivotY / viewHeight) * ((sy * viewHeight) - viewHeight));
		}
		
		// Last step, so translation is in parent pixels and is neither scaled nor rotated.
		t.postTranslate(this.translationX, this.translationY);
	}
	
}
