/*
 * Scrolls a ListView on its own while a touch rests inside a band along its top or bottom edge.
 * onTouch turns each down or move event into a signed velocity for each axis, based on how deep
 * the pointer sits in the band, and stores it in the shared ClampedScroller. It then starts
 * ScrollRunnable, either at once or after the tap timeout. The runnable re-posts itself on every
 * animation frame and scrolls by elapsed time × ramp factor × vertical velocity. Up or cancel
 * calls updateScrollState, which starts a ramp-down. The runnable stops when the ramp-down ends or
 * the list can move no further.
 */
package app.ui.autoscroll;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ListViewCompat;

/**
 * Scrolls the target list while a touch stays near its top or bottom edge. The casts to ListView
 * require the target to be a ListView.
 */
public abstract class AutoScrollListener implements View.OnTouchListener {

    /**
     * Holds the ramp timing and target velocities shared by the touch handler and the runnable.
     * stopTime of -1 means no stop has been requested yet.
     */
    public static final class ClampedScroller {

        public int rampUpDuration;
        public int maxDuration;
        public long startTime = Long.MIN_VALUE;
        public long stopTime = -1L;
        public long lastUpdateTime = 0L;
        public float stopMultiplier;
        public float targetX;
        public float targetY;
        public int elapsedDuration;

        /**
         * Returns a progress value. It goes from 0 to 0.5 while ramping up, then from 1 -
         * stopMultiplier up to 1 after a stop. The runnable maps it through -4s²+4s, which is 0 at
         * s=0, full speed at s=0.5 and 0 again at s=1. For example, a stop after a full ramp saves
         * 0.5, so the value restarts at 0.5 and slows to 0. A stop at 0.25 resumes at 0.75, which
         * gives the same factor of 0.75, so the speed has no jump.
         */
        public final float computeScrollValue(long currentTimeMillis) {
            long startTime = this.startTime;
            // this scroller has not started scrolling yet
            if (currentTimeMillis < startTime) {
                return 0;
            }

            // this scroller was stopped and is ramping down
            final long stopTime = this.stopTime;
            if ((stopTime >= 0) && (currentTimeMillis >= stopTime)) {
                final float scrollMulti = this.stopMultiplier;
                return 1 - scrollMulti
                        + scrollMulti
                        * constrain(
                        (float) (currentTimeMillis - stopTime) / this.elapsedDuration, 0.f, 1.f);
            }
            // this scroller is ramping up towards 0.5
            return 0.5f
                    * constrain(
                        (float) (currentTimeMillis - startTime) / this.rampUpDuration, 0.f, 1.f);
        }
    }

    /**
     * Each pass either scrolls one frame's worth and re-posts itself, or clears active and stops.
     */
    public final class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            // An up that came before a delayed start already cleared active, so a late post does
            // nothing here.
            if (!active) {
                return;
            }

            // The first pass after activation starts the ramp here, so the delay before it does
            // not count as ramp time.
            if (needsReset) {
                needsReset = false;
                final ClampedScroller scroller = scrollState;
                final long start = scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                scroller.stopTime = -1L;
                scroller.lastUpdateTime = start;
                scroller.stopMultiplier = 0.5f;
            }

            final ClampedScroller scrollState = AutoScrollListener.this.scrollState;
            // Continues only while no ramp-down has finished and the list still has content beyond
            // its edge in the scroll direction.
            if (!(scrollState.stopTime > 0
                    && (AnimationUtils.currentAnimationTimeMillis() > scrollState.stopTime + scrollState.elapsedDuration))
                    && canTargetScroll()) {

                // Once per gesture, sends the target a synthetic ACTION_CANCEL so that its own
                // handling of the touch stops while auto-scroll takes over.
                if (needsCancel) {
                    needsCancel = false;
                    long now = SystemClock.uptimeMillis();
                    MotionEvent event = MotionEvent.obtain(now, now,
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    target.onTouchEvent(event);
                    event.recycle();
                }

                if (scrollState.lastUpdateTime == 0) {
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                }

                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                final float s = scrollState.computeScrollValue(currentTime);
                // The delta comes from real frame time, so the distance per second stays the same
                // whatever the frame rate. For example, 16 ms × factor 1 × 1.5 px/ms scrolls 24
                // px. The cast to int truncates any fraction.
                final long timePassed = currentTime - scrollState.lastUpdateTime;
                scrollState.lastUpdateTime = currentTime;

                ListViewCompat.scrollListBy(
                        (ListView) target,
                        (int)
                                (timePassed
                                        * (-4 * s * s + 4 * s)
                                        * scrollState.targetY));
                ViewCompat.postOnAnimation(target, this);
            } else {
                active = false;
            }
        }
    }

    /**
     * Used as the default start delay, so a quick tap on an edge does not trigger scrolling.
     */
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();

    public final ClampedScroller scrollState = new ClampedScroller();
    public final View target;
    public ScrollRunnable scrollTask;

    // configurations
    public final AccelerateInterpolator interpolator = new AccelerateInterpolator();
    /**
     * Each pair of arrays below is indexed 0 for horizontal and 1 for vertical, matching the dir
     * argument of computeTargetVelocity.
     */
    public float[] relativeEdges = new float[]{0.f, 0.f};
    public float[] maxEdges = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
    public float[] relativeVelocity = new float[]{0.f, 0.f};
    public float[] minimumVelocity = new float[]{0.f, 0.f};
    public float[] maximumVelocity = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
    public int delayMillis;
    public int edgeType;

    // local states
    public boolean active;
    public boolean needsReset;
    /**
     * Stays false until set from outside; until then onTouch ignores every event.
     */
    public boolean enabled;
    public boolean needsCancel;
    /**
     * Set once the first start in a gesture has used the delay; cleared on each down.
     */
    public boolean alreadyDelayed;

    public AutoScrollListener(View target) {
        this.target = target;

        final float density = Resources.getSystem().getDisplayMetrics().density;
        final float sAutoScrollMinSpeed = 315.f;
        final float sAutoScrollMaxSpeed = 1575.f;
        // Converts dp per second into px per millisecond. For example, at density 2, 315 gives
        // (int)630.5 = 630 px/s = 0.63 px/ms, and 1575 gives 3.15 px/ms.
        this.minimumVelocity[1] = this.minimumVelocity[0] =
                (int) (sAutoScrollMinSpeed * density + 0.5f) / 1000.f;
        this.maximumVelocity[1] = this.maximumVelocity[0] =
                (int) (sAutoScrollMaxSpeed * density + 0.5f) / 1000.f;
        this.edgeType = EDGE_TYPE_INSIDE_EXTEND;
        this.maxEdges[0] = Float.MAX_VALUE;
        this.maxEdges[1] = Float.MAX_VALUE;
        // The edge band is 20% of the view's size, with no cap in pixels.
        final float sAutoScrollRelativeEdge = 0.2f;
        this.relativeEdges[0] = sAutoScrollRelativeEdge;
        this.relativeEdges[1] = sAutoScrollRelativeEdge;
        // This value times the target size gives the top speed in px/ms, so top speed crosses one
        // target length per second.
        final float sAutoScrollRelativeVelocity = 1.0f / 1000;
        this.relativeVelocity[0] = sAutoScrollRelativeVelocity;
        this.relativeVelocity[1] = sAutoScrollRelativeVelocity;
        this.delayMillis = tapTimeout;
        this.scrollState.rampUpDuration = 500;
        this.scrollState.maxDuration = 500;
    }


    public static float constrain(float value, float min, float max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    private static final int EDGE_TYPE_INSIDE = 0;
    private static final int EDGE_TYPE_INSIDE_EXTEND = 1;
    private static final int EDGE_TYPE_OUTSIDE = 2;

    /**
     * src sizes the edge band and dst scales the speed. For example, with height 1000 the band is
     * 200. At y=50 the top term is 1 - 50/200 = 0.75 and the bottom term is 0, so the result is
     * -0.75. The interpolator squares this to -0.5625. That is multiplied by dst/1000, here 1, and
     * then clamped to at least the minimum speed, so at density 2 it becomes -0.63.
     */
    public final float computeTargetVelocity(float coordinate, float src, float dst, int dir) {
        float relativeEdge = relativeEdges[dir];
        float size = src;
        float maxEdge = maxEdges[dir];
        float value = constrain(relativeEdge * size, 0, maxEdge);
        // The top edge pushes negative and the bottom edge pushes positive. Where both bands
        // overlap, the two terms cancel.
        float simulatedDivisor = -computeEdgeValue(coordinate, value) + computeEdgeValue(size - coordinate, value);
        float targetVelocity;
        if (simulatedDivisor < 0) {
            targetVelocity = -interpolator.getInterpolation(-simulatedDivisor);
            targetVelocity = constrain(targetVelocity, -1.f, 1.f);
        } else if (simulatedDivisor > 0) {
            targetVelocity = +interpolator.getInterpolation(simulatedDivisor);
            targetVelocity = constrain(targetVelocity, -1.f, 1.f);
        } else {
            return 0;
        }
        if (targetVelocity == 0) {
            return 0;
        }

        float relVelocity = relativeVelocity[dir];
        float minVelocity = minimumVelocity[dir];
        float maxVelocity = maximumVelocity[dir];

        // The magnitude is clamped between the minimum and maximum speeds while the sign is kept,
        // so any nonzero direction scrolls at least at the minimum speed.
        float scaledMax = relVelocity * dst;
        if (targetVelocity > 0) {
            targetVelocity *= scaledMax;
            return constrain(targetVelocity, minVelocity, maxVelocity);
        } else {
            targetVelocity *= scaledMax;
            return -constrain(-targetVelocity, minVelocity, maxVelocity);
        }
    }

    /**
     * Inside the band, returns a value that falls linearly from 1 at the view's edge to 0 at the
     * band's inner boundary. A band of 0 always gives 0.
     */
    public final float computeEdgeValue(float coordinate, float edge) {
        if (edge == 0) {
            return 0;
        }
        switch (this.edgeType) {
            case EDGE_TYPE_INSIDE:
            case EDGE_TYPE_INSIDE_EXTEND:
                if (coordinate < edge) {
                    if (coordinate >= 0) {
                        return 1 - coordinate / edge;
                    }
                    // past the edge only the extended type keeps full speed while active
                    if (this.active && this.edgeType == EDGE_TYPE_INSIDE_EXTEND) {
                        return 1;
                    }
                }
                break;
            case EDGE_TYPE_OUTSIDE:
                if (coordinate < 0) {
                    // The outside type grows without bound with distance past the edge. The caller
                    // clamps the interpolated result to 1.
                    return coordinate / -edge;
                }
                break;
            default:
                break;
        }
        return 0f;
    }

    /**
     * If the runnable has not run yet, this just deactivates. Otherwise it saves the current
     * progress and makes the ramp-down last as long as the ramp-up has so far, capped at
     * maxDuration. For example, lifting 200 ms after the start gives a 200 ms ramp-down.
     */
    public final void updateScrollState() {
        if (this.needsReset) {
            active = false;
        } else {
            final ClampedScroller scrollState = this.scrollState;
            final long t = AnimationUtils.currentAnimationTimeMillis();
            final int timeSinceStartMs = (int) (t - scrollState.startTime);
            int duration;
            if (timeSinceStartMs > scrollState.maxDuration) {
                duration = scrollState.maxDuration;
            } else if (timeSinceStartMs >= 0) {
                duration = timeSinceStartMs;
            } else {
                duration = 0;
            }
            scrollState.elapsedDuration = duration;
            scrollState.stopMultiplier = scrollState.computeScrollValue(t);
            scrollState.stopTime = t;
        }
    }

    public final boolean canTargetScroll() {
        final ClampedScroller scrollState = this.scrollState;
        float targetY = scrollState.targetY;
        // A zero velocity makes 0/0, which is NaN and casts to 0, so "no direction" needs no
        // separate check. Only the vertical direction decides the result.
        int directionY = (int) (targetY / Math.abs(targetY));
        float targetX = scrollState.targetX;
        int directionX = (int) (targetX / Math.abs(targetX));
        if (directionY != 0) {
            ListView list = (ListView) target;
            int count = list.getCount();
            if (count != 0) {
                int childCount = list.getChildCount();
                int firstVisiblePosition = list.getFirstVisiblePosition();
                // the list can still move if content lies beyond the edge in the scroll direction
                if (directionY > 0
                        ? firstVisiblePosition + childCount < count
                        || list.getChildAt(childCount - 1).getBottom() > list.getHeight()
                        : directionY < 0 && (firstVisiblePosition > 0 || list.getChildAt(0).getTop() < 0)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Returns false in every case, so the event still reaches the target's own handling.
        if (!this.enabled) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                updateScrollState();
                break;
            case MotionEvent.ACTION_CANCEL:
                updateScrollState();
                break;
            case MotionEvent.ACTION_DOWN:
                needsCancel = true;
                alreadyDelayed = false;
                // down is handled like a move from here on
            case MotionEvent.ACTION_MOVE:
                float targetVelocityX = computeTargetVelocity(event.getX(), v.getWidth(), target.getWidth(), 0);
                float targetVelocityY = computeTargetVelocity(event.getY(), v.getHeight(), target.getHeight(), 1);
                final ClampedScroller scrollState = this.scrollState;
                scrollState.targetX = targetVelocityX;
                scrollState.targetY = targetVelocityY;
                // Starts only when scrolling is idle. While active, later moves just update the
                // target velocities read by the running task.
                if (!active && canTargetScroll()) {
                    if (scrollTask == null) {
                        scrollTask = new ScrollRunnable();
                    }
                    active = true;
                    needsReset = true;
                    // Only the first start in a gesture waits for the delay. A restart later in
                    // the same gesture runs at once.
                    if (alreadyDelayed || delayMillis <= 0) {
                        scrollTask.run();
                    } else {
                        ViewCompat.postOnAnimationDelayed(target, scrollTask, delayMillis);
                    }
                    alreadyDelayed = true;
                }
        }
        return false;
    }

}
