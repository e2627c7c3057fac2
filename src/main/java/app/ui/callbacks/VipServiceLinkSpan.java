/*
 * Clickable span on the purchase screen that opens the VIP service page. A click reads
 * SP_vipServiceUrl from the my_preferences file and starts WebviewActivity with it as the url
 * extra, and the span is drawn in the dark color without an underline.
 */
package app.ui.callbacks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.BuyVipActivity;
import com.rentafen.xzimu.activity.WebviewActivity;

public final class VipServiceLinkSpan extends ClickableSpan {

    public final BuyVipActivity activity;

    public VipServiceLinkSpan(BuyVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View widget) {
        SharedPreferences prefs = this.activity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        // 从共享偏好设置中获取保存的 VIP 会员服务链接
        String url = prefs.getString("SP_vipServiceUrl", "");
        // 创建一个 Intent 用于跳转到 WebviewActivity
        Intent intent = new Intent(activity, WebviewActivity.class);
        // 将从偏好设置中获取的服务链接传递给 WebviewActivity
        intent.putExtra("url", url);
        // 启动 WebviewActivity
        activity.startActivity(intent);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // super first applies the link color and underline, and the two calls below then override
        // both.
        super.updateDrawState(ds);
        // 设置文本颜色
        ds.setColor(activity.getColor(R.color.dark));
        // 关闭下划线
        ds.setUnderlineText(false);
    }
}
