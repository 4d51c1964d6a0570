/*
 * Draws five overlaid sine waves whose height follows a smoothed volume level and whose phase
 * scrolls over time. A background AnimateThread wakes about every 79 ms, updates the shared
 * phaseOffset and volume fields, and posts message 1 to AnimateHandler, which invalidates the view
 * on the main thread so onDraw repaints. setVolumeLevel maps an integer level to a target between
 * 0.23 and 1.0 and hands it to the thread under the thread's lock. computeVolume eases toward that
 * target, then falls back to the 0.23 resting level. Volume changes only take effect after
 * startAnimation; stopAnimation, also run on detach, ends the thread.
 */
package com.autonavi.map.voice.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class VolumeAnimateView extends View {
    public final Paint paint;
    private final Handler handler;
    private final Path path;
    private float phaseOffset;
    private float scrollSpeed;
    private float volume;
    private AnimateThread animator;
    /**
     * This array and the next two each hold five entries, one per wave, indexed together in
     * onDraw.
     */
    private final float[] strokeWidths;
    private final float[] alphas;
    private final int[] phaseShifts;

    static final class AnimateHandler extends Handler {
        /**
         * The view is held weakly, so a queued message does not keep a detached view reachable.
         */
        private final WeakReference<VolumeAnimateView> viewRef;

        public AnimateHandler(VolumeAnimateView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
         public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    VolumeAnimateView view = viewRef.get();
                    // If the view is gone or hidden, the message is dropped without a redraw.
                    if (view != null && view.isShown()) {
                        // isHardwareAccelerated and layer types exist only from API 11, hence the
                        // version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && view.isHardwareAccelerated()) {
                            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        }
                        view.invalidate();
                        break;
                    } else {
                        return;
                    }
            }
        }
    }

    final class AnimateThread extends Thread {
        /**
         * timestamp marks when currentValue was last fixed; computeVolume interpolates from that
         * point.
         */
        long timestamp;
        float currentValue;
        float targetValue;
        private boolean stopRequested;

        AnimateThread() {
            timestamp = System.currentTimeMillis();
            currentValue = volume;
            targetValue = currentValue;
        }

        /**
         * Moves the current value toward the target at a fixed rate per millisecond;
         * once the target is reached the target falls back to the resting level.
         */
        final synchronized float computeVolume(long now) {
            float volumeResult;
            if (currentValue == targetValue) {
                volumeResult = targetValue;
            } else if (now == timestamp) {
                // No time has passed, so no interpolation step is taken.
                volumeResult = currentValue;
            } else if (targetValue > currentValue) {
                // Rises at 0.002 per ms: going from 0.23 to 1.0 takes 385 ms. Intermediate results
                // leave currentValue and timestamp untouched.
                volumeResult = currentValue + 0.002f * (now - timestamp);
                if (volumeResult >= targetValue) {
                    volumeResult = targetValue;
                    currentValue = targetValue;
                    timestamp = now;
                    // Once the peak is reached, the target resets to rest, so each peak decays on
                    // its own.
                    targetValue = 0.23f;
                    return volumeResult;
                }
            } else if (targetValue < currentValue) {
                // Falls at half the rising rate: going from 1.0 to 0.23 takes 770 ms.
                volumeResult = currentValue + -0.001f * (now - timestamp);
                if (volumeResult <= targetValue) {
                    volumeResult = targetValue;
                    currentValue = targetValue;
                    timestamp = now;
                    targetValue = 0.23f;
                    return volumeResult;
                }
            } else {
                volumeResult = 0.23f;
            }
            return volumeResult;
        }

        public final void cancel() {
            synchronized (this) {
                stopRequested = true;
                interrupt();
                try {
                    // wait releases this lock, letting run enter its synchronized block and
                    // notify; it gives up after 300 ms.
                    wait(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Drops a redraw already queued by the loop's last pass.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
            }
        }

        @Override
         public final void run() {
            long systemClock = System.currentTimeMillis();
            phaseOffset = 0.0f;
            while (true) {
                try {
                    // setVolumeLevel and cancel interrupt this sleep to wake the loop early; the
                    // exception is only printed.
                    sleep(79);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (this) {
                    if (stopRequested) {
                        notify();
                        break;
                    }
                }
                long now = System.currentTimeMillis();
                // The phase moves left in proportion to elapsed ms, scaled by 1 + target − 0.23.
                // With a target of 1.0, waves scroll 1.77 times faster than at rest.
                phaseOffset -= (now - systemClock) * scrollSpeed * (1.0f + targetValue - 0.23f);
                volume = computeVolume(now);
                systemClock = now;
                // Posts at most one pending redraw, so messages cannot pile up on the main thread.
                if (!handler.hasMessages(1)) {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }

    public VolumeAnimateView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.volume = 0.23f;
        this.phaseOffset = 0.0f;
        this.scrollSpeed = 0.4f;
        this.strokeWidths = new float[]{3.0f, 2.0f, 2.0f, 1.0f, 1.0f};
        this.alphas = new float[]{1.0f, 0.4f, 0.4f, 0.4f, 0.4f};
        this.phaseShifts = new int[]{0, 6,-9,15,-21};
        this.paint = new Paint();
        this.paint.setStrokeWidth(1.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
		this.paint.setColor(0xFF489AF7);


        this.path = new Path();
        this.handler = new AnimateHandler(this);
        // Replaces scrollSpeed and scales the stroke widths by screen density.
        this.initDimensions();
    }

    /**
     * 初始化相关参数
     */
    private void initDimensions() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        this.scrollSpeed = (dm.density * 0.3f);
        for (int i = 0; i < this.strokeWidths.length; i++) {
            // Width is density × base / 2. At density 3, the first stroke is 4.5 px.
            this.strokeWidths[i] = (dm.density * this.strokeWidths[i]) / 2.0f;
        }
    }


    public final void startAnimation() {
        this.phaseOffset = 0;
        this.volume = 0.23f;
        invalidate();
        // The old thread is cancelled first, so only one thread writes phaseOffset and volume.
        if (animator != null) {
            animator.cancel();
        }
        animator = new AnimateThread();
        animator.start();
    }

    public final void setVolumeLevel(int volumeLevel) {
        final float min = 0.23f;
        float ratio;
        // A level of 0 is ignored, so the current target stays in place.
        if (volumeLevel != 0) {
            float targetVolume = min;
            // Level 15 gives ratio 1 and a target of 0.615. Level 1 gives ratio 0.125 and a target
            // of about 0.278. Large levels approach ratio 2 and are clamped to 1.0.
            ratio = 2.0f - 30.0f / (volumeLevel + 15);
            targetVolume += 0.385f * ratio;

            if (targetVolume < min) {
                targetVolume = min;
            } else if (targetVolume > 1.0f) {
                targetVolume = 1.0f;
            }
            if (animator != null) {
                long now = System.currentTimeMillis();
                // The interpolated value is frozen as the new start point under the same lock
                // computeVolume uses, so the curve continues without a jump.
                synchronized (animator) {
                    animator.currentValue = animator.computeVolume(now);
                    animator.timestamp = now;
                    animator.targetValue = targetVolume;
                }
                // Wakes the thread so the new target shows without waiting out the 79 ms sleep.
                animator.interrupt();

            }
        }
    }

    public final void stopAnimation() {
        if (this.animator != null) {
            this.animator.cancel();
            // Cleared, so later setVolumeLevel calls do nothing until the next startAnimation.
            this.animator = null;
        }
    }

    @Override
     protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
     protected void onDraw(Canvas canvas) {
        int pathX;
        float factor;
        super.onDraw(canvas);
        float width = getWidth();
        float centerY = getHeight() / 2.0f;
        float centerX = width / 2.0f;
        float margin = 4.0f;
        // Peak wave height leaves a 4 px margin at the top and bottom.
        float maxAmplitude = centerY - margin;
        for (int i = 0; i < this.strokeWidths.length; i++) {
            // For i = 0..4, factor is 1.0, 0.7, 0.4, 0.1 and −0.2; the last wave is a small
            // inverted copy.
            factor = 1.5f * (1.0f - ((float) i) / this.strokeWidths.length) - 0.5f;
            this.paint.setStrokeWidth(this.strokeWidths[i]);
            // An alpha of 1.0 becomes 255 and 0.4 becomes 102.
            this.paint.setAlpha((int) (this.alphas[i] * 255.0f));
            this.path.reset();
            this.path.moveTo(0.0f, centerY);
            pathX = 1;
            // One segment per pixel column. The envelope is 1 at the center and 0 at both edges,
            // and 1.5 sine periods span the width, shifted per wave by phaseShifts.
            while (pathX < width) {
                // sine wave damped by a parabola so it fades out towards both edges
                this.path.lineTo(pathX, (float) (factor * (maxAmplitude * (float) (1.0 - Math.pow((1.0f / centerX) * (pathX - centerX), 2.0))) * this.volume
                        * Math.sin(1.5 * (2 * Math.PI * ((pathX + this.phaseOffset + this.phaseShifts[i]) / width))) + centerY));
                pathX++;
            }
            canvas.drawPath(this.path, this.paint);
        }
    }

}
