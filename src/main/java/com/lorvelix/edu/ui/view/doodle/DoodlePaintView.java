/*
 * A transparent SurfaceView that records the user's finger strokes and replays strokes received
 * from elsewhere, painting all of them from a background thread. Touch events grow a live
 * DoodlePath and, in step with it, a list of points divided by the view's size; that list goes to
 * PaintViewCallBack when the finger lifts. Received DoodleInfo point lists are queued after a 250
 * ms delay. A java.util.Timer then steps through the current stroke every 30 ms and posts to a
 * main-thread Handler, which extends the replay path one point at a time before moving on to the
 * next queued stroke. The DrawLoop thread, started when the surface is created, clears and
 * repaints every stored path about every 50 ms, so these fields are shared by the UI, timer and
 * draw threads.
 */
package com.lorvelix.edu.ui.view.doodle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lorvelix.edu.models.DoodleEntity;
import com.lorvelix.edu.models.DoodleInfo;
import com.lorvelix.log.CommonLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 涂鸦画布
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class DoodlePaintView extends SurfaceView implements SurfaceHolder.Callback {

    // Render loop for the current surface; null until the surface is created, and null again after
    // surfaceDestroyed or release.
    private DrawLoop mLoop;
    private Thread mDrawThread;
    private SurfaceHolder mSurfaceHolder = null;
    private Paint mClearScreen = new Paint();

    // Replay cursor in pixels: start is the last point drawn into replayAction and end is the
    // point being added; performTimer seeds start from a stroke's first point and playDraw
    // advances both.
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    private DoodlePath curAction = null; //当前行为
    private DoodlePath replayAction = null;//回放行为

    private int mCurrentColor = Color.RED;

    private PaintViewCallBack mPaintViewCallBack;
    private PaintViewPlayCallBack mPaintViewPlayCallBack;

    private CopyOnWriteArrayList<DoodlePath> mDrawDoodlePaths;//保存当前用户涂鸦数据的集合
    private CopyOnWriteArrayList<DoodlePath> mPlayDoodlePaths;//保持回放接收数据集合
    private CopyOnWriteArrayList<List<DoodleEntity>> mPlayDoodlePathArray;//接收涂鸦数据的线程安全集合

    private boolean mCanDraw = true;
    private boolean mIsDrawing;//是否在绘制
    private boolean mIsPlayDrawing;//是否正在回放
    // Stroke width in pixels for local drawing; it is sent to receivers divided by the view width.
    private int currentSize = 5;//当前画笔size
    // Index into mPlayDoodlePathArray of the stroke being replayed; reset to 0 once the queue is
    // drained or cleared.
    private int mDoodlePathIndex;//当前正在回放的线数据

    private ConcurrentHashMap<Integer, CopyOnWriteArrayList<DoodlePath>> mDrawMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, CopyOnWriteArrayList<DoodlePath>> mPlayMap = new ConcurrentHashMap<>();

    // Index of the point within the current replay stroke; the timer thread increments it and the
    // Handler reads it on the main thread in playDraw.
    private int next = 1;
    // A single Timer thread runs every replay task in turn; playtask holds the task scheduled most
    // recently, so clear() can cancel it.
    private Timer timer = new Timer();
    private TimerTask playtask = null;

    // Points of the stroke in progress, in coordinates divided by view width and height; emptied
    // at each ACTION_DOWN.
    private List<DoodleEntity> mDrawPoints = new ArrayList<>();

    interface PaintViewPlayCallBack {
        void onPlayComplete();
    }

    public DoodlePaintView(Context context) {
        super(context);

        init();
    }

    private void init() {
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.setZOrderOnTop(true);// 设置画布 背景透明
        this.setFocusable(true);
    }

    public DoodlePaintView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DoodlePaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public void setCallBack(PaintViewCallBack paintViewCallBack) {
        mPaintViewCallBack = paintViewCallBack;
    }

    public void setPlayCallBack(PaintViewPlayCallBack paintViewCallBack) {
        mPaintViewPlayCallBack = paintViewCallBack;
    }

    public void removePlayCallBack() {
        mPaintViewPlayCallBack = null;
    }

    // Counters behind generKey and generPlayKey; each call returns the value before incrementing,
    // so the first call yields 0, then 1, and so on.
    private int key = 0;
    private int playKey = 0;//回放对应的map size

    public int generKey() {
        return key++ % Integer.MAX_VALUE;
    }

    public int generPlayKey() {
        return playKey++ % Integer.MAX_VALUE;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CommonLogger.d("Doodle","surfaceCreated");
        mLoop = new DrawLoop();
        mLoop.setState(true);
        mDrawThread = new Thread(mLoop);
        mDrawThread.start();
    }

    // True before the first surface is created and after surfaceDestroyed or release drop the
    // loop.
    public boolean  isDestroy(){
        return mLoop == null;
    }
    // Drops drawn and replayed strokes and cancels the running replay task and pending replay
    // messages; the next stroke replays from the start of the emptied queue.
    public void clear(){
        if (replayAction != null) {
            replayAction = null;
        }
        if (mDrawDoodlePaths != null) {
            mDrawDoodlePaths.clear();
        }

        if (mDrawMap != null) {
            mDrawMap.clear();
        }

        if (mPlayMap != null) {
            mPlayMap.clear();
        }

        if (mPlayDoodlePaths != null) {
            mPlayDoodlePaths.clear();
        }

        if (mPlayDoodlePathArray != null) {
            mPlayDoodlePathArray.clear();
        }

        if (mDrawPoints != null) {
            mDrawPoints.clear();
        }

        if (playtask != null) {
            playtask.cancel();
        }
        mDoodlePathIndex = 0;
        next = 0;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    // Optional view painted last in each frame, on top of every stroke.
    private View upView;

    public void setUpView(View view) {
        upView = view;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        CommonLogger.d("Doodle","onSizeChanged");
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @SuppressLint("WrongCall")
    public void doDraw(Canvas canvas) {

        if (canvas == null) {
            CommonLogger.d("Doodle","canvas is null");
            return;
        }

        if (canvas != null) {
            //清屏
            mClearScreen
                    .setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(mClearScreen);
            mClearScreen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        if (isShown()) {
            if (!mDrawMap.isEmpty()){
                for (Integer key:mDrawMap.keySet()){
                    CopyOnWriteArrayList<DoodlePath> doodlePathArrayList = mDrawMap.get(key);
                    for (DoodlePath path : doodlePathArrayList) {
                        if (path == null) continue;
                        path.draw(canvas);
                    }
                }
            }
        }

        if (isShown() && mDrawDoodlePaths != null && !mDrawDoodlePaths.isEmpty()) {
            for (DoodlePath path : mDrawDoodlePaths) {
                if (path == null) continue;
                path.draw(canvas);
            }
        }

        if (isShown() && curAction != null) {
            curAction.draw(canvas);
        }

        //播放
        if (isShown()) {
            if (!mPlayMap.isEmpty()){
                for (Integer key:mPlayMap.keySet()){
                    CopyOnWriteArrayList<DoodlePath> doodlePathArrayList = mPlayMap.get(key);
                    for (DoodlePath path : doodlePathArrayList) {
                        if (path == null) continue;
                        path.draw(canvas);
                    }
                }
            }
        }

        if (isShown() && mPlayDoodlePaths != null && !mPlayDoodlePaths.isEmpty()) {//回放
            for (DoodlePath path : mPlayDoodlePaths) {
                if (path == null) continue;
                path.draw(canvas);
            }
        }

        if (isShown() && replayAction != null) {
            replayAction.draw(canvas);
        }

        if (upView != null) {
            upView.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CommonLogger.d("Doodle","surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CommonLogger.d("Doodle","surfaceDestroyed");
        if (mLoop != null) {
            mLoop.setState(false);
            mLoop = null;
            mDrawThread = null;
        }

        if (holder != null) {
            holder.removeCallback(this);
        }
    }

    //1、移除SurfaceHolder.Callback方法接口
    //2、清空涂鸦数据
    public void release() {
        //停止绘制循环
        if (mLoop != null) {
            mLoop.setState(false);
            mLoop = null;
            mDrawThread = null;
        }

        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }

        clear();
    }


    // When drawing is disabled the event goes to the default handling. A stroke is drawn in pixels
    // into curAction, while the same points are recorded divided by the view size so that a
    // receiver of any size can scale them back; e.g. a touch at x=540 on a 1080-pixel-wide view is
    // stored as 0.5.
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        CommonLogger.d("PaintView", "onTouchEvent:" + action);
        if (!mCanDraw) {
            return super.onTouchEvent(event);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mIsDrawing = true;
                mDrawPoints.clear();
                if (mDrawDoodlePaths == null) {
                    mDrawDoodlePaths = new CopyOnWriteArrayList<>();
                }
                curAction = new DoodlePath(event.getX(), event.getY(), currentSize, mCurrentColor);
                CommonLogger.d("Doodle", "ACTION_DOWN getX:" + event.getX() + ",getY:" +event.getY());
                // Only the DOWN point carries the pen color and size; the size is also divided by
                // the width, e.g. 5 px on a 1080-px view becomes about 0.0046.
                mPoint = new DoodleEntity(PointType.DOWN.getType(), event.getX() / getWidth(), event.getY() / getHeight(), mCurrentColor);
                mPoint.size = (float)currentSize/getWidth();
                mDrawPoints.add(mPoint);
                // Returning true for DOWN makes the view receive the MOVE and UP events that
                // follow in the gesture.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mIsDrawing) {
                    // The listener's onTouchDown fires on every move of a stroke, not on
                    // ACTION_DOWN.
                    if (mPaintViewCallBack != null) {
                        mPaintViewCallBack.onTouchDown();
                    }
                    curAction.touchMove(event);
                    // Move points carry -1 as their color; a stroke's color comes from its DOWN
                    // point.
                    mPoint = new DoodleEntity(PointType.MOVE.getType(), event.getX() / getWidth(), event.getY() / getHeight(), -1);
                    CommonLogger.d("Doodle", "ACTION_MOVE getX:" + event.getX() + ",getY:" +event.getY());
                    mDrawPoints.add(mPoint);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mIsDrawing) {
                    // The lift position is recorded as a final MOVE point; in the path it becomes
                    // one more midpoint segment.
                    curAction.touchMove(event);
                    mPoint = new DoodleEntity(PointType.MOVE.getType(), event.getX() / getWidth(), event.getY() / getHeight(), -1);
                    mDrawPoints.add(mPoint);
                    if (mPaintViewCallBack != null) {
                        // The callback receives the collected point list before the stroke is
                        // stored; mDrawPoints is only emptied at the next ACTION_DOWN.
                        mPaintViewCallBack.onHasDraw(new DoodleInfo(mDrawPoints));
                    }

                    // The finished stroke joins mDrawDoodlePaths, so the draw loop keeps painting
                    // it after curAction is cleared.
                    mDrawDoodlePaths.add(curAction);
                    curAction = null;

                    // With the flag reset, stray MOVE or UP events that arrive without a new DOWN
                    // fall through to the default handling.
                    mIsDrawing = false;
                    return true;
                }
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    // Last point entity built by onTouchEvent; it only holds one event's point while that point is
    // being added.
    private DoodleEntity mPoint;

    //设置涂鸦信息，延迟处理后加入回放队列。
    public void setDoodleInfo(final DoodleInfo info) {
        CommonLogger.d("Doodle","receiveDoodleMsg");
        // The work runs on the UI thread after 250 ms; a null or empty info is dropped there.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    return;
                }

                List<DoodleEntity> doodleEntities = info.points;
                if (doodleEntities == null || doodleEntities.isEmpty()) {
                    return;
                }

                // The points are copied before the caller's list is emptied below, so the queued
                // stroke does not change along with that list.
                List<DoodleEntity> temps = new ArrayList<>(doodleEntities);

                if (mPlayDoodlePathArray == null) {
                    mPlayDoodlePathArray = new CopyOnWriteArrayList<>();
                }
                // A replay only starts when the queue was empty before this add. Otherwise the
                // running timer chain picks up the new stroke when the current one finishes; the
                // lock keeps the timer thread from emptying the queue between the test and the add.
                synchronized (mPlayDoodlePathArray) {
                    mIsPlayDrawing = mPlayDoodlePathArray.isEmpty();

                    mPlayDoodlePathArray.add(temps);
                }
                doodleEntities.clear();
                receivePlayCommond();
            }
        }, 250);

    }

    private void receivePlayCommond() {
        CommonLogger.d("Doodle", "size:" + mPlayDoodlePathArray.size());
        CommonLogger.d("Doodle", "mIsPlayDrawing:" + mIsPlayDrawing);
        if (mIsPlayDrawing && !mPlayDoodlePathArray.isEmpty()) {
            performTimer();
        }
    }

    // Created without a Looper argument, so it binds to the thread constructing the view, normally
    // the main thread; the message from each timer tick makes playDraw run there.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            playDraw();
        }
    };

    // Extends the replay stroke by one segment, from the previous point to point next of the
    // current stroke. The normalized coordinates are scaled by the current view size, e.g. x 0.5
    // on a 1080-px view gives 540. Any exception skips the step, such as an index past the end
    // after clear() emptied the queue.
    private void playDraw() {
        try {
            endX = mPlayDoodlePathArray.get(mDoodlePathIndex).get(next).x  * getWidth();
            endY = mPlayDoodlePathArray.get(mDoodlePathIndex).get(next).y  * getHeight();
            CommonLogger.d("debug", "point x:" + endX + ", y:" + endY);
            if (replayAction != null) {
                replayAction.playDrawMove(startX, startY, endX, endY);
            }
            startX = endX;
            startY = endY;
        } catch (Exception e) {
        }

    }


    // Repaints the whole surface about every 50 ms until setState(false) is called, or until any
    // exception ends the loop, including an interrupt during the sleep.
    private class DrawLoop implements Runnable {
        private boolean mIsRunning = false;

        public void setState(boolean running) {
            mIsRunning = running;
        }

        public void run() {
            while (mIsRunning) {
                Canvas canvas = null;
                try {
                    canvas =  mSurfaceHolder.lockCanvas(null);// 锁定整个画布，在内存要求比较高的情况下，建议参数不要为null
                    synchronized (mSurfaceHolder) {
                        doDraw(canvas);
                    }
                    Thread.sleep(50);
                } catch (Exception e) {// 绘制出错或被中断时结束循环
                    mIsRunning = false;
                } finally {
                    // Posting in finally releases the locked canvas even when drawing threw; it
                    // happens after the 50 ms sleep.
                    if (canvas != null) {
                        try {
                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        }
    }

    // The color is read only at ACTION_DOWN, so it applies from the next stroke on.
    public void setPaintColor(int color) {
        CommonLogger.d("Doodle","color:" + color);
        mCurrentColor = color;
    }

    // When false, touches go to the default handling and no stroke is recorded.
    public void setCanDraw(boolean canDraw) {
        mCanDraw = canDraw;
    }

    // The new size applies to strokes started after this call; curAction keeps the size it was
    // built with.
    public void setPaintSize(int size) {
        currentSize = size;
    }

    // Color used for a replayed stroke whose first point has an empty color string.
    private int defaultColor = Color.WHITE;

    // Starts replaying the queued stroke at mDoodlePathIndex. A stroke with two or more points
    // gets a new replayAction, seeded at its first point with that point's color and with a width
    // scaled back by the view width. That path is kept in mPlayDoodlePaths so it stays on screen
    // after the replay; a one-point stroke gets no path. Called from the UI thread for the first
    // stroke and from the timer thread for later ones.
    private void performTimer() {
        try {
            replayAction = null;
            final List<DoodleEntity> pointArray = mPlayDoodlePathArray.get(mDoodlePathIndex);
            // An empty stroke returns before any task is scheduled.
            if (pointArray.isEmpty()) return;
            if (pointArray.size() > 1) {
                DoodleEntity entity = pointArray.get(0);
                startX = entity.x * getWidth();
                startY = entity.y * getHeight();
                int color = defaultColor;
                if (!TextUtils.isEmpty(entity.color)) {
                     color = entity.toHexIntValue(entity.color);
                    CommonLogger.d("Doodle","new Color:" + color);
                }
                replayAction = new DoodlePath(startX, startY, (int)(entity.size*getWidth()), color);
                if (mPlayDoodlePaths == null) {
                    mPlayDoodlePaths = new CopyOnWriteArrayList<>();
                }
                mPlayDoodlePaths.add(replayAction);
                next = 0;
            }

            // Ticks run on the Timer thread every 30 ms, starting at once. Each tick advances next
            // and asks the Handler to draw that point; the tick that reaches the stroke's size
            // ends it. E.g. a 4-point stroke sends points 1, 2 and 3, then ends on the fourth
            // tick, about 90 ms after the start.
            playtask = new TimerTask() {
                @Override
                public void run() {
                    next++;
                    CommonLogger.d("debug", "next:" + next);
                    if (next < pointArray.size()) {
                        handler.sendEmptyMessage(0);
                    } else {
                        playtask.cancel();
                        // Holding the queue's lock keeps setDoodleInfo from testing the queue for
                        // emptiness while the index moves on or the queue is cleared.
                        synchronized (mPlayDoodlePathArray) {
                            mDoodlePathIndex++;
                            CommonLogger.d("debug", "line_index:" + mDoodlePathIndex);
                            if (mDoodlePathIndex < mPlayDoodlePathArray.size()) {
                                // The next stroke's task is scheduled on the same Timer from
                                // inside this tick.
                                performTimer();
                            } else {
                                replayAction = null;
                                // Once all strokes have played, the queue is emptied, so the next
                                // received stroke starts a new chain.
                                mPlayDoodlePathArray.clear();
                                mDoodlePathIndex = 0;
                                next = 0;
                            }
                        }
                    }
                }
            };

            timer.schedule(playtask, 0, 30);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}
