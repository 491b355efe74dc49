package com.cyvabex.im.sticker.ui.DragList.gridlist.helper;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

/**
 * 用于实现列表视图拖拽时候的滚动
 */
public class AutoScroller implements Runnable {

    /**
     * 滚动宿主，接收滚动回调
     */
    private ScrollHost host;
    /**
     * 封装滚动过程
     */
    private Scroller scroller;
    /**
     * 默认滚动时长
     */
    private int duration = 250;
    /**
     * Position reported on the previous frame, so each onScrollChanged call gets both ends of one
     * step. startScroll resets it to the start point.
     */
    private int lastX;
    private int lastY;

    /**
     * 构造方法
     * @param scrollHost 滚动宿主
     * @param interpolator 滚动用到的插值器
     */
    public AutoScroller(ScrollHost scrollHost, Interpolator interpolator){
        this.host = scrollHost;
        scroller = new Scroller(scrollHost.getContext(),interpolator);
    }

    /**
     * 构造方法
     * @param host 滚动宿主
     */
    public AutoScroller(ScrollHost host) {
        this(host, new LinearInterpolator());
    }

    /**
     * 滚动指定偏移量
     * @param offsetX X偏移量
     * @param offsetY Y偏移量
     */
    public void scrollBy(int offsetX,int offsetY){
        scrollByDuration(offsetX,offsetY,duration);
    }

    /**
     * 滚动指定偏移量
     * @param offsetX X偏移量
     * @param offsetY Y偏移量
     * @param duration 滚动的过渡时长
     */
    public void scrollByDuration(int offsetX,int offsetY,int duration){
        // Starts from (0,0), so currX/currY passed to the host are offsets from where this scroll
        // began, not absolute positions. For scrollBy(0, 100) the host might see (0,0)->(0,40) and
        // then (0,40)->(0,100), so it should scroll by the difference each time: 40, then 60.
        startScroll(0,0,offsetX,offsetY,duration);
    }

    /**
     * 启动滚动
     * @param startX 开始滚动位置的X坐标
     * @param startY 开始滚动位置的Y坐标
     * @param dx 滚动的X偏移量
     * @param dy 滚动的Y偏移量
     * @param duration 滚动的过渡时长
     */
    public void startScroll(int startX, int startY, int dx, int dy,int duration){
        // The duration is stored, so later scrollBy calls reuse the last duration given rather
        // than 250.
        this.duration = duration;
        scroller.startScroll(startX,startY,dx,dy,duration);
        // Removing before posting keeps only one pending run when a scroll is restarted mid-way.
        host.removeCallbacks(this);
        host.post(this);
        lastX = startX;
        lastY = startY;
    }

    /**
     * 停止滚动
     */
    public void stopScroll(){
        // The host gets no onScrollFinished from this path.
        if (!scroller.isFinished()) {
            host.removeCallbacks(this);
            scroller.forceFinished(true);
        }
    }

    /**
     * 滚动是否还在进行
     * @return 当前时序中，滚动是否在进行中
     */
    public boolean isScrolling(){
        return !scroller.isFinished();
    }

    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();

            host.onScrollChanged(lastX,lastY,currX,currY);
            lastX = currX;
            lastY = currY;
            // Finishes on the frame that reaches the final position instead of waiting one more
            // frame. Otherwise it reposts for the next step.
            if (currX == scroller.getFinalX() && currY == scroller.getFinalY()) {
                host.removeCallbacks(this);
                host.onScrollFinished();
            } else {
                host.post(this);
            }
        } else {
            host.removeCallbacks(this);
            host.onScrollFinished();
        }
    }
}
