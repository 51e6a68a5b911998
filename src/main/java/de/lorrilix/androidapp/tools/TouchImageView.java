/*
 * Shows a drawable through one shared Matrix that fitImage resets to a centred whole-picture fit
 * whenever the drawable or the view size changes. Pinch and double-tap gestures scale it up to
 * MAX_ZOOM times that fit, and drags move it while zoomed. onTouchEvent passes every event to both
 * detectors, whose callbacks change the matrix and the zoom field and then call keepInBounds to
 * push the result to the view. canScrollHorizontally reads zoom and the mapped bounds, so a parent
 * only gets horizontal swipes when the picture can't move further that way.
 */
package de.lorrilix.androidapp.tools;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture into the view, zooms with a pinch or a double tap and pans
 * while zoomed. While not zoomed (or when panned to an edge) it can't scroll horizontally, so a
 * surrounding ViewPager takes the swipe.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    /**
     * Scale relative to the fitted picture: 1 means fitted. zoomBy keeps it within 1..MAX_ZOOM and
     * fitImage resets it to 1.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Stops the parent from intercepting the rest of the gesture while a pinch is
                // under way.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes GestureDetector go on reporting scrolls
                // and taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags while fitted change nothing here; canScrollHorizontally then returns
                // false, so the parent handles them.
                if (zoom > 1f) {
                    // The distances are the old position minus the new one, so they are negated to
                    // move the picture with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInBounds();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between zoom levels: a zoomed picture goes back to the fit, and a fitted
                // one zooms 2.5 times about the tapped point.
                if (zoom > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Called only once no second tap followed, so a double tap never also counts as a
                // click.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor may set a drawable before the fields exist.
        if (gestureDetector != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The fitted scale depends on the view size, so any zoom and pan are dropped here.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event, so both detectors see the whole gesture.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (zoom <= 1f) {
            return false;
        }
        RectF bounds = imageBounds();
        // A negative direction asks about moving to content on the left. Example: in a 1000-wide
        // view, bounds from -200 to 1800 allow both directions.
        return direction < 0 ? bounds.left < 0 : bounds.right > getWidth();
    }

    /**
     * Shows the whole picture centred in the view, unzoomed.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // zoom is reset before the early return, so a missing drawable or an unmeasured view still
        // counts as unzoomed while the matrix stays as it was.
        zoom = 1f;
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio fits both sides. Example: a 1080×1920 view and a 2000×1000 image give
        // min(0.54, 1.92) = 0.54, so the image becomes 1080×540 and is moved down by (1920−540)/2
        // = 690.
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        // Recomputes the factor that was actually applied after clamping. Example: zoom 3 with
        // factor 2 clamps to 4, so the matrix scales by 4/3.
        factor = newZoom / zoom;
        zoom = newZoom;
        // Scaling about the focus keeps the point under the fingers or the tap in place.
        matrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and otherwise keeps the
     * view covered without a gap at an edge.
     */
    private void keepInBounds() {
        RectF bounds = imageBounds();
        float dx;
        float dy;
        if (bounds.width() <= getWidth()) {
            // Example: in a 1080-wide view, a picture 800 wide at left 100 needs dx = 140 − 100 =
            // 40.
            dx = (getWidth() - bounds.width()) / 2 - bounds.left;
        } else {
            // A gap on the left moves the picture left; otherwise a gap on the right moves it
            // right. Example: in a 1080-wide view, bounds from −500 to 900 give dx = 180.
            dx = bounds.left > 0 ? -bounds.left : Math.max(0, getWidth() - bounds.right);
        }
        if (bounds.height() <= getHeight()) {
            dy = (getHeight() - bounds.height()) / 2 - bounds.top;
        } else {
            dy = bounds.top > 0 ? -bounds.top : Math.max(0, getHeight() - bounds.bottom);
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * The drawable's rectangle mapped into view coordinates, or an empty rectangle when there is
     * no drawable.
     */
    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        RectF bounds = new RectF();
        if (drawable != null) {
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(bounds);
        }
        return bounds;
    }
}
