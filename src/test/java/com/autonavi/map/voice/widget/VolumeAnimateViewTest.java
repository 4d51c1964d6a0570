/*
 * Robolectric tests for VolumeAnimateView, which draw the view into a bitmap and read its pixels,
 * count the live AnimateThread workers, and step the main looper. shownView gives each test a view
 * of fixed size that has been laid out. draw and amplitude turn one frame into pixels or a single
 * number. await polls a condition and runs the main looper between checks, so work posted to the
 * main thread can run while the worker threads make progress.
 */
package com.autonavi.map.voice.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VolumeAnimateViewTest {
    /**
     * The view's layout size and the bitmap size are the same, so bitmap pixel (x, y) is view
     * pixel (x, y).
     */
    private static final int WIDTH = 200;
    private static final int HEIGHT = 100;

    /** A view built as the inflater builds it, in a shown Activity, WIDTH x HEIGHT px, at density 1. */
    private static VolumeAnimateView shownView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VolumeAnimateView view = new VolumeAnimateView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        // Idling runs the pending layout pass, so the view has its size before any test draws it.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static Bitmap draw(View view) {
        // ARGB_8888 keeps alpha, which the checks read. A new bitmap starts fully transparent, so
        // a pixel the view never paints reads as 0.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The largest distance from the middle of the view of any drawn pixel. */
    private static float amplitude(Bitmap bitmap) {
        float amplitude = 0;
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < HEIGHT; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    // Adding 0.5 measures from the pixel's centre. For example, row 39 gives |39.5
                    // - 50| = 10.5.
                    amplitude = Math.max(amplitude, Math.abs(y + 0.5f - HEIGHT / 2f));
                }
            }
        }
        return amplitude;
    }

    private static long workers() {
        // Every live AnimateThread in the process is counted, which lets a test see a worker end
        // without holding a reference to it.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof VolumeAnimateView.AnimateThread && t.isAlive()).count();
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the worker threads time to run between checks.
            Thread.sleep(5);
        }
    }

    @Test
    public void showsFiveLinesFadingTowardsTheEdges() {
        Bitmap wave = draw(shownView());
        // Mid-way, line 0 peaks at 50 - 0.23 * (50 - 4) = 39.4, opaque in the paint's colour.
        assertEquals(0xff489af7, wave.getPixel(100, 39));
        for (int y = 0; y < 38; y++) {
            assertEquals(0, wave.getPixel(100, y));
        }
        // Lines 1 to 4 lie below it there, at 40% alpha at most.
        for (int y = 41; y < HEIGHT; y++) {
            // 40% of 255 is 102, and the limit allows one more for rounding.
            assertTrue(Color.alpha(wave.getPixel(100, y)) <= 103);
        }
        // At the side edges the wave has faded to the middle line.
        for (int y = 0; y < HEIGHT; y++) {
            // Only rows 48 to 51 lie within 2 px of the centre and are exempt. Column 197 mirrors
            // column 2 across the width.
            if (Math.abs(y + 0.5f - HEIGHT / 2f) > 2) {
                assertEquals(0, wave.getPixel(2, y));
                assertEquals(0, wave.getPixel(WIDTH - 3, y));
            }
        }
    }

    @Test
    public void animationScrollsWithOneWorkerAndStops() throws InterruptedException {
        VolumeAnimateView view = shownView();
        Bitmap still = draw(view);
        view.startAnimation();
        // The second call must not add a worker, and the count of 1 below checks this.
        view.startAnimation();
        // Clearing the flag here means only redraws caused by the animation count.
        shadowOf(view).clearWasInvalidated();
        await(() -> shadowOf(view).wasInvalidated() && !draw(view).sameAs(still));
        await(() -> workers() == 1);

        view.stopAnimation();
        await(() -> workers() == 0);
        shadowOf(view).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the worker has ended, running the looper must not trigger another redraw.
        assertFalse(shadowOf(view).wasInvalidated());

        view.startAnimation();
        // Stopping straight after a start must still leave no worker behind.
        view.stopAnimation();
        await(() -> workers() == 0);
    }

    @Test
    public void waveRisesWithTheVolumeAndSettlesBack() throws InterruptedException {
        VolumeAnimateView view = shownView();
        view.setVolumeLevel(15); // not animating: nothing to follow
        view.startAnimation();
        float resting = amplitude(draw(view));
        // At rest the peak is 0.23 * 46, about 10.6 px, so 13 leaves a margin.
        assertTrue(resting < 13);
        view.setVolumeLevel(15);
        await(() -> amplitude(draw(view)) > 16);
        // With no new level set, the wave must fall back to rest by itself.
        await(() -> amplitude(draw(view)) < 13);

        // A level given at once after a restart is not lost when the worker begins.
        view.startAnimation();
        view.setVolumeLevel(15);
        await(() -> amplitude(draw(view)) > 16);
        view.stopAnimation();
    }

    @Test
    public void detachingStopsTheAnimation() throws InterruptedException {
        VolumeAnimateView view = shownView();
        view.startAnimation();
        ((ViewGroup) view.getParent()).removeView(view);
        await(() -> workers() == 0);
    }

    @Test
    public void computeVolumeMovesToTheTargetThenBackToRest() {
        // The thread is never started, so computeVolume can be given chosen times on the test
        // thread.
        VolumeAnimateView.AnimateThread thread = shownView().new AnimateThread();
        thread.currentValue = 0.23f;
        thread.targetValue = 0.615f;
        thread.timestamp = 1000;
        assertEquals(0.23f, thread.computeVolume(1000), 1e-5f);
        // Rising from 0.23 to 0.43 in 100 ms is 2.0 per second. By 2000 the value would pass the
        // target, so it is clamped to 0.615, and reaching the target resets the target to the
        // resting 0.23.
        assertEquals(0.43f, thread.computeVolume(1100), 1e-5f);
        assertEquals(0.615f, thread.computeVolume(2000), 1e-5f);
        assertEquals(0.23f, thread.targetValue, 0f);
        // Falling goes at 1.0 per second: 0.615 - 0.1 = 0.515 after 100 ms. Each call moves the
        // timestamp forward.
        assertEquals(0.515f, thread.computeVolume(2100), 1e-5f);
        assertEquals(0.23f, thread.computeVolume(3000), 1e-5f);
        assertEquals(0.23f, thread.computeVolume(4000), 1e-5f);

        // A target below the current value is approached at the falling rate.
        thread.currentValue = 1.0f;
        thread.targetValue = 0.5f;
        thread.timestamp = 0;
        assertEquals(0.9f, thread.computeVolume(100), 1e-5f);
        // After another 900 ms the value would reach 0.0, so it is clamped at the 0.5 target.
        assertEquals(0.5f, thread.computeVolume(1000), 1e-5f);
        assertEquals(0.23f, thread.targetValue, 0f);
    }

    @Test
    public void handlerDoesNotRedrawAViewThatIsNotShown() {
        VolumeAnimateView view = shownView();
        view.setVisibility(View.INVISIBLE);
        shadowOf(view).clearWasInvalidated();
        VolumeAnimateView.AnimateHandler handler = new VolumeAnimateView.AnimateHandler(view);
        // The message is handled directly on the test thread. Because the view is invisible, the
        // handler must not invalidate it.
        handler.handleMessage(Message.obtain(handler, 1));
        assertFalse(shadowOf(view).wasInvalidated());
    }
}
