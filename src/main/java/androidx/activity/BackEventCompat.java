package androidx.activity;

import android.window.BackEvent;

/**
 * 返回事件封装类，用于保存Android返回手势事件的信息。
 * <p>
 * 从BackEvent中提取触摸坐标、进度和滑动边缘等信息并保存。
 *
 * <p>主要功能：</p>
 * <ul>
 *   <li>获取触摸坐标信息</li>
 *   <li>获取滑动边缘信息</li>
 *   <li>获取返回手势进度</li>
 * </ul>
 *
 * @see BackEvent
 * @see Api34Impl
 */
public final class BackEventCompat {

    /**
     * 触摸点的X坐标。
     */
    public final float touchX;
    /**
     * 触摸点的Y坐标。
     */
    public final float touchY;
    /**
     * 返回手势的进度值。
     */
    public final float progress;
    /**
     * 滑动边缘标识。
     */
    public final int swipeEdge;

    /**
     * 构造函数，创建一个新的BackEventCompat实例。
     * <p>
     * 通过Api34Impl获取所有返回事件的相关属性值。
     *
     * @param backEvent 系统的返回事件对象
     */
    public BackEventCompat(BackEvent backEvent) {
        // 获取辅助类实例
        Api34Impl helper = Api34Impl.INSTANCE;
        // 从BackEvent中提取所有必要信息
        float x = helper.touchX(backEvent);
        // Each value is read once here and the BackEvent is not kept, so the final fields never
        // change after construction.
        float y = helper.touchY(backEvent);
        float progress = helper.progress(backEvent);
        int swipeEdge = helper.swipeEdge(backEvent);

        // 存储提取的属性值
        this.touchX = x;
        this.touchY = y;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
    }

    /**
     * 返回包含返回事件信息的字符串表示。
     *
     * @return 包含所有属性值信息的字符串
     */
    @Override
    public final String toString() {
        // Floats print through string concatenation, for example touchX=12.5. swipeEdge prints as
        // its raw int, with no name mapping.
        return "BackEventCompat{touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress="
                + this.progress + ", swipeEdge=" + this.swipeEdge + '}';
    }

}
