/*
 * Draws a black cover on a transparent, top-ordered surface and cuts a transparent circle or
 * centered rectangle out of it, then animates the hole shrinking to nothing and growing back.
 * start picks the mode, and ObjectAnimators drive the hole size through the radius, innerRectWidth
 * and innerRectHeight setters by name. The setters that redraw call drawEffect, which paints one
 * frame on a new thread. surfaceCreated sets the starting sizes from the view size, so start
 * should follow surface creation. Each half of the animation lasts half the set duration.
 */
package plugin.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ScreenshotEffectView extends SurfaceView implements SurfaceHolder.Callback   {
	public static final int MODE_CIRCLE = 1;
	public static final int MODE_RECT = 2;

	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = {
			MODE_CIRCLE,
			MODE_RECT,
	})
	public @interface AnimationMode {
	}

	private Canvas mCanvas;
	private Paint defaultPaint;
	private Paint mPaint;
	private PorterDuffXfermode clearXfermode;
	/**
	 * Holds the larger of width and height, set once in surfaceCreated; -1 means the surface has
	 * not been created yet.
	 */
	private int maxRadius = -1;
	private float mRadius = -1;
	private float innerRectWidth = -1;
	private float innerRectHeight = -1;
	/**
	 * Static, so start(mode, duration) changes the duration for every instance. Each half runs for
	 * duration / 2 in integer math, so 251 gives 125 ms.
	 */
	private static int ANIMATION_DURATION = 250;
	private Animator.AnimatorListener convergenceListener;
	private Animator.AnimatorListener divergentListener;
	private int animationMode = MODE_CIRCLE;

	public ScreenshotEffectView(Context context) {
		super(context);
		init();
	}

	public ScreenshotEffectView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScreenshotEffectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public ScreenshotEffectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Stores a single listener and replaces any earlier one. It is attached only when start builds
	 * the animators, so it must be set before start.
	 */
	public void addConvergenceListener(Animator.AnimatorListener convergenceListener) {
		this.convergenceListener = convergenceListener;
	}

	public void addDivergentListener(Animator.AnimatorListener divergentListener) {
		this.divergentListener = divergentListener;
	}

	public void start(@AnimationMode int mode, int duration) {
		animationMode = mode;
		ANIMATION_DURATION = duration;
		start();
	}

	public void start() {
		// Any mode other than the two constants starts nothing.
		if (animationMode == MODE_CIRCLE) {
			startCircle();
		} else if (animationMode == MODE_RECT) {
			startRect();
		}
	}

/*******************************************矩形动画开始**********************************************/

	private void startRect() {
		ObjectAnimator[] rectConvergenceAnimator = getRectConvergenceAnimator();
		ObjectAnimator[] rectDivergentAnimator = getRectDivergentAnimator();
		AnimatorSet animatorSet = new AnimatorSet();
		// Width and height shrink together, and both growing animators start only after the height
		// shrink ends; with the default 250 ms, each phase lasts 125 ms.
		animatorSet.play(rectConvergenceAnimator[1]).with(rectConvergenceAnimator[0])
				.before(rectDivergentAnimator[1])
				.before(rectDivergentAnimator[0]);
		animatorSet.start();
	}

	private ObjectAnimator[] getRectConvergenceAnimator() {
		// The property names must match the setters below, which ObjectAnimator finds by
		// reflection.
		ObjectAnimator convergenceWidthAnimator = ObjectAnimator.ofFloat(this, "innerRectWidth", getWidth(), 0f);
		convergenceWidthAnimator.setInterpolator(new LinearOutSlowInInterpolator());
		convergenceWidthAnimator.setDuration(ANIMATION_DURATION / 2);
		ObjectAnimator convergenceHeightAnimator = ObjectAnimator.ofFloat(this, "innerRectHeight", getHeight(), 0f);
		convergenceHeightAnimator.setInterpolator(new LinearOutSlowInInterpolator());
		convergenceHeightAnimator.setDuration(ANIMATION_DURATION / 2);
		if (convergenceListener != null) {
			// Attached only to the width animator, so the listener fires once per phase rather
			// than twice.
			convergenceWidthAnimator.addListener(convergenceListener);
		}
		return new ObjectAnimator[]{convergenceWidthAnimator, convergenceHeightAnimator};
	}

	private ObjectAnimator[] getRectDivergentAnimator() {
		ObjectAnimator divergentWidthAnimator = ObjectAnimator.ofFloat(this, "innerRectWidth", 0f, getWidth());
		divergentWidthAnimator.setInterpolator(new FastOutSlowInInterpolator());
		divergentWidthAnimator.setDuration(ANIMATION_DURATION / 2);
		ObjectAnimator divergentHeightAnimator = ObjectAnimator.ofFloat(this, "innerRectHeight", 0f, getHeight());
		divergentHeightAnimator.setInterpolator(new FastOutSlowInInterpolator());
		divergentHeightAnimator.setDuration(ANIMATION_DURATION / 2);
		if (divergentListener != null) {
			divergentWidthAnimator.addListener(divergentListener);
		}
		return new ObjectAnimator[]{divergentWidthAnimator, divergentHeightAnimator};
	}

/*******************************************矩形动画结束**********************************************/

	private void startCircle() {
		ObjectAnimator convergenceAnimator = getConvergenceAnimator();
		ObjectAnimator divergentAnimator = getDivergentAnimator();
		AnimatorSet animatorSet = new AnimatorSet();
		// Plays the shrink and then the grow, taking the radius from maxRadius to 0 and back to
		// maxRadius.
		animatorSet.playSequentially(convergenceAnimator, divergentAnimator);
		animatorSet.start();
	}

	private ObjectAnimator getConvergenceAnimator() {
		// If start runs before surfaceCreated, maxRadius is still -1, and the animation starts
		// from that value.
		ObjectAnimator convergenceAnimator = ObjectAnimator.ofFloat(this, "radius", maxRadius, 0f);
		convergenceAnimator.setInterpolator(new LinearOutSlowInInterpolator());
		convergenceAnimator.setDuration(ANIMATION_DURATION / 2);
		if (convergenceListener != null) {
			convergenceAnimator.addListener(convergenceListener);
		}
		return convergenceAnimator;
	}

	public ObjectAnimator getDivergentAnimator() {
		ObjectAnimator divergentAnimator = ObjectAnimator.ofFloat(this, "radius", 0f, maxRadius);
		divergentAnimator.setInterpolator(new FastOutSlowInInterpolator());
		divergentAnimator.setDuration(ANIMATION_DURATION / 2);
		if (divergentListener != null) {
			divergentAnimator.addListener(divergentListener);
		}
		return divergentAnimator;
	}

	private void init() {
		// 设置可获得焦点
		this.setFocusable(true);//截取焦点
		// 设置背景顶置
		this.setZOrderOnTop(true);
		SurfaceHolder mSurfaceHolder = this.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		// 增加一个SurfaceListener回调
		mSurfaceHolder.addCallback(this);

		defaultPaint = new Paint();
		defaultPaint.setColor(Color.GREEN);
		// mPaint is a working copy that is reset from defaultPaint before each shape, so settings
		// such as the CLEAR mode do not carry into the next draw.
		mPaint = new Paint(defaultPaint);
		clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		//不设置半径则以宽（如果宽大于高）制作初始半径
		if (maxRadius == -1) {
			// For a 1080 x 1920 view the radius becomes 1920, which is larger than the
			// half-diagonal of about 1101, so a frame at full radius leaves the whole view
			// uncovered.
			if (getWidth() > getHeight()) {
				maxRadius = getWidth();
				mRadius = getWidth();
			} else {
				maxRadius = getHeight();
				mRadius = getHeight();
			}
			innerRectWidth = getWidth();
			innerRectHeight = getHeight();
		}
		// Draws the first frame straight away, with the full-size hole.
		drawEffect();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	private void drawEffect() {
		// Each call starts its own thread, which paints exactly one frame.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 三步走
				// 1.锁定画布
				while (true) {
					if (getHolder().getSurface().isValid()) {
						mCanvas = getHolder().lockCanvas();
						if (mCanvas != null) {
							break;
						}
					}
				}

				// 2.提交绘制
				mPaint.reset();
				mPaint.set(defaultPaint);
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaint.setColor(Color.BLACK);
				// Covers the whole view in black first; the hole is then cleared to transparent
				// pixels with the CLEAR transfer mode.
				mCanvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
				if(animationMode == MODE_CIRCLE){
					mPaint.reset();
					mPaint.set(defaultPaint);
					mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					mPaint.setColor(Color.TRANSPARENT);
					mPaint.setXfermode(clearXfermode);
					mCanvas.drawCircle(getWidth() / 2, getHeight() / 2, mRadius, mPaint);
				}else if(animationMode == MODE_RECT){
					mPaint.reset();
					mPaint.set(defaultPaint);
					mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					mPaint.setColor(Color.TRANSPARENT);
					mPaint.setXfermode(clearXfermode);
					// Centers the hole: for a width of 1080 and an innerRectWidth of 540, left is
					// 270 and right is 1080 - 270 = 810.
					float left = (getWidth() - innerRectWidth) / 2;
					float top = (getHeight() - innerRectHeight) / 2;
					mCanvas.drawRect(left, top, getWidth() - left, getHeight() - top, mPaint);
				}

				// 3.解锁画布，刷新显示
				getHolder().unlockCanvasAndPost(mCanvas);
			}
		}).start();
	}

	public void setRadius(float radius) {
		mRadius = radius;
		drawEffect();
	}

	public float getRadius() {
		return mRadius;
	}

	public void setInnerRectWidth(float innerRectWidth) {
		// Does not redraw itself. During the rect animation the height setter runs in step with
		// this one, redraws, and picks up the new width.
		this.innerRectWidth = innerRectWidth;
	}

	public float getInnerRectWidth() {
		return innerRectWidth;
	}

	public void setInnerRectHeight(float innerRectHeight) {
		this.innerRectHeight = innerRectHeight;
		drawEffect();
	}

	public float getInnerRectHeight() {
		return innerRectHeight;
	}
}
