/*
 * Draws a translucent white pill shape, two circles of radius height/2 joined by a rectangle, on a
 * SurfaceView and animates it collapsing toward one end. A RenderThread started in surfaceCreated
 * redraws in a loop by locking the canvas and calling onDraw, which paints the shape and also
 * advances the animation by speed pixels per frame. surfaceChanged must run before anything is
 * painted, because it sets the geometry and the ready flag. startAnimation picks the direction,
 * and when an animation ends requestRedraw posts to a Handler that calls the listener's onFrame.
 */
package vn.lanbevan.mobo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import vn.lanbevan.mobo.common.MoboLogger;

public class BackgroundView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Loops while running is true, and each pass draws a frame only if the surface is valid.
     */
    class RenderThread extends Thread {
        private boolean running = false;

        public void setRunning(boolean run) {
            running = run;
        }

        private SurfaceHolder holder;
        private BackgroundView view;

        public RenderThread(SurfaceHolder holder, BackgroundView view) {
            this.holder = holder;
            this.view = view;
        }

        @SuppressLint("WrongCall")
        @Override
        public void run() {
            Canvas c = null;
            while (running) {
                if (holder.getSurface().isValid()) {
                    try {
                        c = null;
                        // Locking on the view keeps onDraw from overlapping other code that
                        // synchronizes on the same view.
                        synchronized (view) {
                            c = holder.lockCanvas(null);
                            if (c != null)
                                view.onDraw(c);
                        }
                    } finally {
                        // Posting in the finally block returns the locked canvas even if onDraw
                        // throws; a canvas that is never posted would leave the surface locked.
                        if (c != null) {
                            try {
                                holder.unlockCanvasAndPost(c);
                            } catch (Exception e) {
                                MoboLogger.getInstance().error("MBMenuBackgroundView", "Error: "+e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    public static interface RenderListener {
        void onFrame();
    }

    /**
     * Pixels moved per frame; the constructor sets 35.
     */
    public int speed;

    private RenderThread renderThread;
    int lastHeight;
    int lastX = 0, lastY = 0;
    long frameStart = 0, frameEnd = 0, frameTime = 0;
    int startOffset;
    int animationType;
    boolean reverseRequested = false;
    boolean finishRequested = false;
    boolean ready = false;
    boolean hidden;

    int leftOffset;
    int scrollX;

    RenderListener listener;

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * view, and onFrame runs there rather than on the render thread.
     */
    Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null)
                listener.onFrame();
        }
    };

    /**
     * Type 2 collapses the shape to the right end, and any other value collapses it to the left.
     * Clearing both request flags lets the forward branch in onDraw run.
     */
    public void startAnimation(int type, RenderListener listener) {
        this.listener = listener;
        animationType = type;
        animating = true;
        reverseRequested = false;
        finishRequested = false;
    }

    boolean animating;

    Paint paint;
    /**
     * These initializers run before layout, so getWidth and getHeight return 0 here.
     * surfaceChanged replaces all of these values before ready allows onDraw to paint.
     */
    int width = getWidth();
    int height = getHeight();
    int centerY = height / 2;
    int leftCircleX = height / 2;
    int rightCircleX = height / 2;

    public BackgroundView(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);

        getHolder().addCallback(this);
        setFocusable(true);

        speed = 35;

        animating = false;

        renderThread = new RenderThread(getHolder(), this);

        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears to transparent on every frame; on a translucent surface, old frames would
        // otherwise stay visible.
        canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
        canvas.drawARGB(0, 0, 0, 0);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (ready) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);

            canvas.drawCircle(leftCircleX, centerY, height / 2, paint);
            canvas.drawCircle(rightCircleX, centerY, height / 2, paint);
            Rect rect = new Rect();
            // The rectangle runs from the left circle's centre (height/2 + leftOffset) to the
            // right circle's centre (width - scrollX - height/2), so each offset must change in
            // step with its circle.
            rect.set(canvas.getHeight() / 2 + leftOffset, 0, canvas.getWidth() - scrollX - canvas.getHeight() / 2, canvas.getHeight());

            canvas.drawRect(rect, paint);
        }

        if (animating) {
            if (!finishRequested && !reverseRequested) {
                // Example with width 600, height 100 and speed 35: leftCircleX starts at 50 and
                // gains 35 per frame until it reaches 515 or more. It then snaps to 550 with
                // leftOffset 500, which makes the rectangle zero-width and leaves one circle at
                // the right end.
                if (animationType == 2) {
                    if (leftCircleX < width - height / 2 - speed) {
                        leftCircleX += speed;
                        leftOffset += speed;
                    } else if (leftCircleX >= width - height / 2 - speed) {
                        leftCircleX = width - height / 2;
                        leftOffset = width - height;
                        animating = false;
                        requestRedraw();
                    }
                } else {

                    // Mirror case: rightCircleX drops by 35 from 550 until it is at most 85, then
                    // snaps to 50 with scrollX 500, leaving one circle at the left end.
                    if (rightCircleX > height / 2 + speed) {
                        rightCircleX -= speed;
                        scrollX += speed;
                    } else if (rightCircleX <= height / 2 + speed) {
                        rightCircleX = height / 2;
                        scrollX = width - height;

                        animating = false;
                        requestRedraw();
                    }
                }
            }

            // Reversing moves the other circle back out, which undoes the collapse for the given
            // type and also clears hidden.
            if (reverseRequested) {
                if (animationType == 2) {
                    if (rightCircleX < width - height / 2 - speed) {
                        rightCircleX += speed;
                        scrollX -= speed;
                    } else if (rightCircleX >= width - height / 2 - speed) {
                        rightCircleX = width - height / 2;
                        scrollX = 0;
                        animating = false;
                        hidden = false;
                        requestRedraw();
                    }
                } else {
                    if (leftCircleX > height / 2 + speed) {
                        leftCircleX -= speed;
                        leftOffset -= speed;
                    } else if (leftCircleX <= height / 2 + speed) {
                        leftCircleX = height / 2;
                        leftOffset = 0;
                        animating = false;
                        hidden = false;
                        requestRedraw();
                    }
                }
            }

            // Restart the animation in the opposite direction
            if (finishRequested) {
                animating = false;
                // startAnimation clears finishRequested, so the switch to the opposite type
                // happens once, and the next frame starts moving in the new direction.
                if (animationType == 2)
                    startAnimation(1, listener);
                else
                    startAnimation(2, listener);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void requestRedraw() {
        redrawHandler.sendEmptyMessage(0);
    }

    /**
     * Resets the shape to full width every time the surface size changes, dropping any animation
     * progress: the left circle goes to height/2, the right circle to width - height/2, and the
     * offsets to zero.
     */
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int width, int height) {
        this.width = width;
        this.height = height;

        centerY = height / 2;
        leftCircleX = height / 2;
        rightCircleX = this.width - height / 2;
        lastHeight = height;
        scrollX = 0;
        leftOffset = 0;
        startOffset = 0;
        ready = true;
    }

    /**
     * A finished Thread cannot be started again, so after a destroy and create cycle a new
     * RenderThread replaces the terminated one.
     */
    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        renderThread.setRunning(true);
        if (renderThread.getState() == Thread.State.NEW)
            renderThread.start();
        if (renderThread.getState() == Thread.State.TERMINATED) {
            renderThread = new RenderThread(getHolder(), this);
            renderThread.setRunning(true);
            renderThread.start();
        }
    }

    /**
     * Waits for the render thread to end before returning, and retries the join after an
     * interruption, so no frame is drawn once the surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        boolean retry = true;
        renderThread.setRunning(false);
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                MoboLogger.getInstance().error("MBMenuBackgroundView", "surfaceDestroyed Error: "+e.getMessage());
            }
        }
    }

}
