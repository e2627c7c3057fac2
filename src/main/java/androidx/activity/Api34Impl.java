package androidx.activity;

import android.window.BackEvent;

/**
 * 返回事件辅助工具类，用于处理Android返回手势事件。
 * <p>
 * 提供了创建返回事件对象以及获取触摸坐标、滑动边缘和进度信息的方法。
 *
 * <p>主要功能：</p>
 * <ul>
 *   <li>创建返回事件对象</li>
 *   <li>获取触摸坐标信息</li>
 *   <li>获取滑动边缘信息</li>
 *   <li>获取返回手势进度</li>
 * </ul>
 *
 * @see BackEvent
 * @see BackEventCompat
 */
public final class Api34Impl {

    /**
     * 单例实例，提供对本类功能的访问。
     */
    public static final Api34Impl INSTANCE = new Api34Impl();

    /**
     * 创建返回事件对象。
     *
     * @param touchX 触摸点的X坐标
     * @param touchY 触摸点的Y坐标
     * @param progress 返回手势的进度
     * @param swipeEdge 滑动边缘标识
     * @return 创建的BackEvent实例
     */
    public final BackEvent createOnBackEvent(float touchX, float touchY, float progress, int swipeEdge) {
        // 创建并返回BackEvent实例
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    /**
     * 获取触摸点的X坐标。
     *
     * @param backEvent 返回事件对象
     * @return 触摸点的X坐标
     */
    public final float touchX(BackEvent backEvent) {
        // 调用BackEvent对象的getTouchX方法
        return backEvent.getTouchX();
    }

    /**
     * 获取触摸点的Y坐标。
     *
     * @param backEvent 返回事件对象
     * @return 触摸点的Y坐标
     */
    public final float touchY(BackEvent backEvent) {
        // 调用BackEvent对象的getTouchY方法
        return backEvent.getTouchY();
    }

    /**
     * 获取返回手势的进度。
     *
     * @param backEvent 返回事件对象
     * @return 返回手势的进度值
     */
    public final float progress(BackEvent backEvent) {
        // 调用BackEvent对象的getProgress方法
        return backEvent.getProgress();
    }

    /**
     * 获取滑动边缘信息。
     *
     * @param backEvent 返回事件对象
     * @return 滑动边缘标识
     */
    public final int swipeEdge(BackEvent backEvent) {
        // 调用BackEvent对象的getSwipeEdge方法
        return backEvent.getSwipeEdge();
    }
}
