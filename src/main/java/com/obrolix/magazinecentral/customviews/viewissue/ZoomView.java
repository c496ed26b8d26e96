/*
 * A RelativeLayout that pans and zooms its first child by drawing it through a matrix rather than
 * laying it out larger. Touch handling only sets targets (smoothZoom, smoothZoomX, smoothZoomY);
 * each dispatchDraw eases the live zoom, zoomX and zoomY towards them and invalidates again, so
 * drawing repeats for as long as a child exists, while reporting to the ZoomViewListener.
 * One-finger events give a double-tap zoom toggle, panning when zoomed and an optional minimap;
 * two-finger events pinch. The hosting Context must implement ViewPagerInterface, since touch
 * handling casts it to disable or enable the pager and report the zoom.
 */
package com.obrolix.magazinecentral.customviews.viewissue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

public class ZoomView extends RelativeLayout {
	/**
	 * zoom, zoomX and zoomY are the values drawn now; the smooth fields are their targets. zoomX
	 * and zoomY are the child point shown at the view's centre.
	 */
	float zoom = 1f;
	float maxZoom = 2f;
	float smoothZoom = zoom;
	float zoomX, zoomY;
	float smoothZoomX, smoothZoomY;

	/**
	 * Set to 0 after a double tap, so a third tap starts a new pair.
	 */
	private long lastTapTime;
	private boolean pinching;
	private float touchStartX, touchStartY, startd;
	private boolean scrolling;
	/**
	 * Both fingers' last positions and their last spacing, for per-event deltas while pinching.
	 */
	private float touchLastX, touchLastY, lastd, lastdx1, lastdy1, lastdx2,
			lastdy2;
	private boolean showMinimap = false;
	private int miniMapColor = Color.BLACK, miniMapHeight = -1;
	private String miniMapCaption;
	private float miniMapCaptionSize = 10;
	private int miniMapCaptionColor = Color.WHITE;

	/**
	 * Drawing-cache bitmap of the child, drawn in its place while an animation is running.
	 */
	private Bitmap ch;
	private final Matrix m = new Matrix();
	private final Paint p = new Paint();

	public interface ZoomViewListener{
		
		public void onZoomStarted(float zoom, float zoomFocusX,
				float zoomFocusY);

		public void onZooming(float zoom, float zoomFocusX,
				float zoomFocusY);

		public void onZoomEnded();
		
		public void onReceivedSingleTap();
		
	}
	
	ZoomViewListener listener;

	public ZoomView(Context context) {
		super(context);
	}

	public float getZoom() {
		return zoom;
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Set the max zoom factor.
	 */
	public void setMaxZoom(float maxZoom) {
		if (maxZoom < 1)
			return;

		this.maxZoom = maxZoom;
	}

	/**
	 * Set minimap on/off
	 */
	public void setMiniMapEnabled(boolean enabled) {
		showMinimap = enabled;
	}

	/**
	 * Check if minimap is enabled
	 */
	public boolean isMiniMapEnabled() {
		return showMinimap;
	}

	/**
	 * Set minimap maximum height
	 */
	public void setMiniMapHeight(int miniMapHeight) {
		if (miniMapHeight < 0)
			return;

		this.miniMapHeight = miniMapHeight;
	}

	/**
	 * Get minimap maximum height
	 */
	public int getMiniMapHeight() {
		return miniMapHeight;
	}

	/**
	 * Set minimap base color
	 */
	public void setMiniMapColor(int miniMapColor) {
		this.miniMapColor = miniMapColor;
	}

	/**
	 * Get minimap base color
	 */
	public int getMiniMapColor() {
		return miniMapColor;
	}

	/**
	 * Get minimap caption
	 */
	public String getMiniMapCaption() {
		return miniMapCaption;
	}

	/**
	 * Set minimap caption
	 */
	public void setMiniMapCaption(String miniMapCaption) {
		this.miniMapCaption = miniMapCaption;
	}

	/**
	 * Get minimap caption size
	 */
	public float getMiniMapCaptionSize() {
		return miniMapCaptionSize;
	}

	/**
	 * Set minimap caption size
	 */
	public void setMiniMapCaptionSize(float miniMapCaptionSize) {
		this.miniMapCaptionSize = miniMapCaptionSize;
	}

	/**
	 * Get minimap caption color
	 */
	public int getMiniMapCaptionColor() {
		return miniMapCaptionColor;
	}

	/**
	 * Set minimap caption color
	 */
	public void setMiniMapCaptionColor(int miniMapCaptionColor) {
		this.miniMapCaptionColor = miniMapCaptionColor;
	}

	/**
	 * Caps only at maxZoom here; smoothZoomTo also raises anything below 1 to 1. Setting zoom
	 * directly makes the scale jump instead of easing, e.g. zoomTo(3, x, y) with maxZoom 2 shows
	 * zoom 2 at once.
	 */
	public void zoomTo(float zoom, float x, float y) {
		this.zoom = Math.min(zoom, maxZoom);
		this.zoomX = x;
		this.zoomY = y;

		smoothZoomTo(this.zoom, x, y);
	}

	public void smoothZoomTo(float zoom, float x, float y) {
		smoothZoom = clamp(1, zoom, maxZoom);
		smoothZoomX = x;
		smoothZoomY = y;
		
		if(listener != null){
			// Cleared so the next frame that settles at zoom 1 reports onZoomEnded again.
			hasSentEvent = false;
			listener.onZoomStarted(smoothZoom, smoothZoomX, smoothZoomY);
		}

	}

	public ZoomViewListener getListener() {
		return listener;
	}

	public void setListner(ZoomViewListener listner) {
		this.listener = listner;
	}

	public float getZoomFocusX() {
		return zoomX * zoom;
	}

	public float getZoomFocusY() {
		return zoomY * zoom;
	}

	// intercept touch events for panning
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Consumes every event by returning true; false comes only from an exception. Three or
		// more pointers are neither panned nor pinched, but still redraw.
		try {
			if (ev.getAction() == MotionEvent.ACTION_CANCEL
					|| ev.getAction() == MotionEvent.ACTION_UP) {
				// Lifting a finger while zoomed keeps the pager disabled.
				if (zoom > 1)
					((ViewPagerInterface) getContext()).disable();
			}

			if (ev.getPointerCount() == 1)
				processSingleTouchEvent(ev);

			if (ev.getPointerCount() == 2) {
				
				((ViewPagerInterface) getContext()).disable();
				processDoubleTouchEvent(ev);
			}

			getRootView().invalidate();
			invalidate();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	private void processSingleTouchEvent(MotionEvent ev) {

		float x = ev.getX();
		float y = ev.getY();

		float h = miniMapHeight;
		float w = miniMapHeight * getWidth() / getHeight();
		boolean touchInsideMiniMap = x >= 10 && x <= 10 + w && y >= 10 && y <= 10 + h;
		if (showMinimap && smoothZoom > 1 && touchInsideMiniMap) {

			processSingleTouchOnMinimap(ev);

		} else {

			processSingleTouchOutsideMinimap(ev);

		}

	}

	private void processSingleTouchOnMinimap(MotionEvent ev) {

		float x = ev.getX();
		float y = ev.getY();
		
		float h = miniMapHeight;
		float w = miniMapHeight * getWidth() / getHeight();

		// Maps a touch in the minimap box, offset 10 px from the corner, back to view coordinates;
		// e.g. a 1080x1920 view with miniMapHeight 480 has a box 270 wide, so a touch at x 145
		// gives (135 / 270) * 1080 = 540, the centre.
		x = (x-10) / w * getWidth();
		y = (y-10) / h * getHeight();

		smoothZoomTo(smoothZoom, x, y);
	}

	private void processSingleTouchOutsideMinimap(MotionEvent ev) {

		float x = ev.getX();
		float y = ev.getY();

		// Distance from the gesture's start; 30 px separates taps from drags. dx and dy use the
		// previous event, so on ACTION_DOWN they are stale but unused.
		float dist = (float) Math.hypot(x - touchStartX, y - touchStartY);
		float dx = x - touchLastX;
		float dy = y - touchLastY;
		touchLastX = x;
		touchLastY = y;

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			touchStartX = x;
			touchStartY = y;
			touchLastX = x;
			touchLastY = y;
			scrolling = false;

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:

			// Two ups within 500 ms, each moving under 30 px, form a double tap: at zoom 1 it
			// zooms to maxZoom around the tap and locks the pager, otherwise it returns to zoom 1
			// centred and unlocks it. The event then reaches the children as a CANCEL so the
			// second tap is not treated as a click.
			if (dist < 30) {

				if (System.currentTimeMillis() - lastTapTime < 500) {
					if (smoothZoom == 1) {
						smoothZoomTo(maxZoom, x, y);

						((ViewPagerInterface) getContext()).updateZoomValue(maxZoom);
						((ViewPagerInterface) getContext()).disable();

						this.getParent().requestDisallowInterceptTouchEvent(true);
						super.dispatchTouchEvent(ev);

					} else {
						smoothZoomTo(1, getWidth() / 2f, getHeight() / 2f);

						((ViewPagerInterface) getContext()).updateZoomValue(1);
						((ViewPagerInterface) getContext()).enable();
						
						this.getParent().requestDisallowInterceptTouchEvent(false);
					}

					lastTapTime = 0;
					
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
					
					return;

				} else {
					lastTapTime = System.currentTimeMillis();
					performClick();
				}
			}

			break;

		case MotionEvent.ACTION_MOVE:

			// Pans once zoomed and dragged past 30 px; the first such move sends children a CANCEL
			// so they drop the press. The drag is divided by zoom and subtracted, so the content
			// follows the finger: 100 px at zoom 2 moves the focus 50 content px.
			if (scrolling || (smoothZoom > 1 && dist > 30)) {
				if (!scrolling) {
					scrolling = true;

					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
				}
				smoothZoomX -= dx / zoom;
				smoothZoomY -= dy / zoom;

				return;
			} else {

				// At zoom 1 a small move goes to the children and re-enables the pager.
				if (zoom == 1) {
					((ViewPagerInterface) getContext()).enable();
					super.dispatchTouchEvent(ev);
				}
			}

			break;
		default:

			break;
		}

		// map the touch point into the zoomed content's coordinates
		ev.setLocation(zoomX + (x - 0.5f * getWidth()) / zoom,
				zoomY + (y - 0.5f * getHeight()) / zoom);

		x = ev.getX();
		y = ev.getY();

		// Children get the remapped point: in a 1080-wide view at zoom 2 with zoomX 540, a touch
		// at x 1080 arrives at 540 + 540 / 2 = 810.
		super.dispatchTouchEvent(ev);

	}

	private void processDoubleTouchEvent(MotionEvent ev) {

		// Cartesian centre
		// ---x
		float cx = ev.getX(0);
		// Per-finger movement since the previous two-finger event.
		float dx1 = cx - lastdx1;
		lastdx1 = cx;

		// |
		// y
		float cy = ev.getY(0);
		float dy1 = cy - lastdy1;
		lastdy1 = cy;

		float cx2 = ev.getX(1);
		float dx2 = cx2 - lastdx2;
		lastdx2 = cx2;

		float cy2 = ev.getY(1);
		float dy2 = cy2 - lastdy2;
		lastdy2 = cy2;

		float dx = cx2 - cx;
		float dy = cy2 - cy;

		float d = (float) Math.hypot(dx, dy);
		float dd = d - lastd;
		lastd = d;

		float dist2 = Math.abs(d - startd);
		float angle = (float) Math.atan2(dy, dx);

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_POINTER_DOWN:
			startd = d;
			pinching = false;

			break;

		case MotionEvent.ACTION_MOVE:

			// Pinches once finger spacing has changed more than 30 px from its start. zoom * d /
			// (d - dd) equals zoom * d / lastd, so the zoom follows the spacing ratio: spacing 200
			// to 250 at zoom 1 gives 1.25. The focus shifts by the fingers' mean movement over
			// zoom.
			if (pinching || dist2 > 30) {

				pinching = true;

				// Scale
				smoothZoomTo(Math.max(1, (zoom * d) / (d - dd)), zoomX
						- (dx1 + dx2) * 0.5f / zoom, zoomY - (dy1 + dy2) * 0.5f
						/ zoom);

				((ViewPagerInterface) getContext()).updateZoomValue(zoom);
			}
			break;

		default:
			pinching = false;

			break;
		}

		// Every two-finger event reaches the children as a CANCEL, so a pinch never completes a
		// child tap.
		ev.setAction(MotionEvent.ACTION_CANCEL);

		super.dispatchTouchEvent(ev);
	}

	private float clamp(float min, float value, float max) {
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * Steps at least biasAmount towards the target, so easing cannot crawl forever, and snaps to
	 * it when closer: zoom 1 towards 2 biases to 1.05, then lerp by 0.2 gives 1.05 + 0.95 * 0.2 =
	 * 1.24.
	 */
	private float bias(final float from, float to, float biasAmount) {
		if (Math.abs(to - from) >= biasAmount)
			return from + biasAmount * Math.signum(to - from);
		return to;
	}

	private float lerp(final float from, final float to, float amount) {
		return from + (to - from) * amount;
	}
	
	boolean hasSentEvent = false;
	
	// dispatch draw
	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		// Fires when the drawn zoom is still exactly 1 but a different target is set, i.e. on the
		// first frame of a zoom-in from rest.
		if(zoom != smoothZoom && listener != null && zoom == 1.0)
			listener.onZoomEnded();

		// zoom scale
		zoom = lerp(bias(zoom, smoothZoom, 0.05f), smoothZoom, 0.2f);
		// zoom pos
		smoothZoomX = clamp(0.5f * getWidth() / smoothZoom, smoothZoomX,
				getWidth() - 0.5f * getWidth() / smoothZoom);
		// Keeps the target focus far enough from the edges that the visible window stays inside
		// the child; e.g. width 1080 at zoom 2 limits smoothZoomX to 270..810.
		smoothZoomY = clamp(0.5f * getHeight() / smoothZoom, smoothZoomY,
				getHeight() - 0.5f * getHeight() / smoothZoom);
		zoomX = lerp(bias(zoomX, smoothZoomX, 0.1f), smoothZoomX, 0.35f);
		zoomY = lerp(bias(zoomY, smoothZoomY, 0.1f), smoothZoomY, 0.35f);
		
		if(zoom != smoothZoom && listener != null){
			listener.onZooming(zoom, zoomX, zoomY);
			
			hasSentEvent = false;
		}
		

		// True while any animated value has not yet reached its target.
		boolean redraw = Math.abs(zoom - smoothZoom) > 0.0000001f
				|| Math.abs(zoomX - smoothZoomX) > 0.0000001f
				|| Math.abs(zoomY - smoothZoomY) > 0.0000001f;
		
		// With no child nothing more is drawn and nothing is invalidated, so the animation loop
		// stops here.
		if(this.getChildCount()==0)
			return;

		// Maps the child point (zoomX, zoomY) to the view centre scaled by zoom; pre-calls apply
		// in reverse, so the child offset goes first, then the focus shift, the scale and the move
		// to the centre. The clamp repeats because zoom can differ from smoothZoom mid-animation.
		m.setTranslate(0.5f * getWidth(), 0.5f * getHeight());
		m.preScale(zoom, zoom);
		m.preTranslate(
				-clamp(0.5f * getWidth() / zoom, zoomX, getWidth() - 0.5f
						* getWidth() / zoom),
				-clamp(0.5f * getHeight() / zoom, zoomY, getHeight() - 0.5f
						* getHeight() / zoom));

		View v = this.getChildAt(0);

		m.preTranslate(v.getLeft(), v.getTop());

		// Draws the cached bitmap while animating; once settled, the cache is dropped and the
		// child is drawn live.
		if (redraw && ch == null && isAnimationCacheEnabled()) {
			v.setDrawingCacheEnabled(true);
			ch = v.getDrawingCache();
		}

		if (redraw && isAnimationCacheEnabled() && ch != null) {
			p.setColor(Color.WHITE);

			canvas.drawBitmap(ch, m, p);
		} else {
			ch = null;
			canvas.save();
			canvas.concat(m);
			v.draw(canvas);
			canvas.restore();
		}

		if (showMinimap) {
			if (miniMapHeight < 0)
				miniMapHeight = getHeight() / 4;

			// Draw box with page aspect ratio
			canvas.translate(10, 10);

			// Half-transparent alpha combined with the RGB of miniMapColor.
			p.setColor(0x80000000 | (miniMapColor & 0x00ffffff));

			float w = miniMapHeight * getWidth() / getHeight();
			float h = miniMapHeight;

			canvas.drawRect(0, 0, w, h, p);

			if (miniMapCaption != null && miniMapCaption.length() > 0) {
				p.setTextSize(miniMapCaptionSize);
				p.setColor(miniMapCaptionColor);
				p.setAntiAlias(true);

				canvas.drawText(miniMapCaption, 10, miniMapCaptionSize + 10, p);

				p.setAntiAlias(false);
			}

			// Draw dash cursor
			p.setColor(0x80000000 | (miniMapColor & 0x00ffffff));

			// The cursor is the visible window scaled into the minimap box, 1 / zoom of the box in
			// each direction, centred on the focus.
			float cx = zoomX*w/getWidth(), cy = zoomY*h/getHeight();
			canvas.drawRect(cx - 0.5f * w / zoom, cy - 0.5f * h / zoom, cx
					+ 0.5f * w / zoom, cy + 0.5f * h / zoom, p);

			canvas.translate(-10, -10);
		}
		
		this.getRootView().invalidate();
		this.invalidate();
		
		
		// Reports onZoomEnded once per return to zoom 1; smoothZoomTo and onZooming clear the flag
		// to re-arm it.
		if(zoom == 1.0 && !hasSentEvent && listener != null){
			listener.onZoomEnded();
			hasSentEvent = true;
		}
			
		
	}
}
