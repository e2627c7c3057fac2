/*
 * Runs one action picked by kind on a target of the type that kind expects; a kind with no case
 * does nothing. Kind 7 asks whether a VIP payment went through, and kind 8 collapses the
 * sniffed-media list that ActionRunnable kind 8 expands. Kind 9 fetches an audio file unless it is
 * already present. It posts success (DispatchRunnable kind 4) or failure (IndexedRunnable kind 5)
 * to the main looper, so that kind can run on a worker thread.
 */
package app.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.audio.ApiClient;
import app.audio.AudioDownloader;
import app.audio.MainHandler;
import androidx.activity.ComponentActivity;
import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.BuyVipActivity;
import com.rentafen.xzimu.activity.WebviewActivity;
import listeners.CancelPayListener;
import listeners.ConfirmPayListener;
import tasks.IndexedRunnable;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;

// 根据任务类型 kind 对目标对象 target 执行不同操作的 Runnable。
public final class TargetActionRunnable implements Runnable {
  public final Object target;
  public final int kind; // 任务类型

  public TargetActionRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        ((ComponentActivity) this.target).invalidateOptionsMenu();
        break;
      case 3: {
        ((Toolbar) this.target).collapseActionView();
        break;
      }
      case 7: {
        // Only the holder's activity is used; it hosts the dialog and is handed to both button
        // listeners.
        BuyVipActivity activity = ((BuyVipActivity.PayConfirmHolder) this.target).activity;
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.vip_pay_confirm))
                .setMessage(activity.getString(R.string.vip_pay_confirm_content))
                .setPositiveButton(activity.getString(R.string.vip_pay_confirm_positive),
                        new ConfirmPayListener(activity))
                .setNegativeButton(R.string.vip_pay_confirm_negative, new CancelPayListener(activity)).show();
        break;
      }
      case 8: {
        WebviewActivity.SniffWebViewClient client = (WebviewActivity.SniffWebViewClient) this.target;
        View listLayout = client.activity.listLayout;
        ViewGroup.LayoutParams layoutParams = listLayout.getLayoutParams();
        layoutParams.height = 0;   // 高度设为0，收起列表
        // Setting the params again makes the view lay itself out with the new height.
        listLayout.setLayoutParams(layoutParams);
        client.activity.adapter.notifyDataSetChanged();
        break;
      }
      case 9: {
        AudioDownloader downloader = (AudioDownloader) this.target;
        try {
          File file = new File(downloader.path);
          // A non-empty file at path counts as already downloaded, and the path is reported
          // without fetching.
          if (file.exists() && file.length() > 0L) {
            // 文件已存在且非空，直接在主线程回调
            new Handler(Looper.getMainLooper()).post(new DispatchRunnable(downloader, 4, downloader.path));
          } else {
            // A zero-byte file is removed before downloading again; if deleting fails, the
            // IOException takes the failure path below.
            if (file.exists() && file.length() == 0L && !file.delete()) {
              throw new IOException("Failed to delete empty file at " + downloader.path);
            }
            downloader.download(AudioDownloader.resolveRedirect(downloader.url));
          }
        } catch (Exception e) {
          // getMessage may be null; IndexedRunnable kind 5 passes null on as an empty string.
          String message = e.getMessage();
          new Handler(Looper.getMainLooper()).post(new IndexedRunnable(downloader, 5, message));
        }
        break;
      }
      case 10:
        ((MainHandler.ResultCallback) this.target).onResult(null);
        break;
      // Reports a parse failure to the API callback under the fixed code 999.
      case 11:
        ((ApiClient.ApiCallback) this.target).onError(999, "Failed to parse JSON");
        break;
    }
  }
}
