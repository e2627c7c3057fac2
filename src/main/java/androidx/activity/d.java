package androidx.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.j1_2;

import app.audio.ApiClient;
import app.audio.AudioDownloader;
import app.audio.MainHandler;
import callbacks.PostRunnable;
import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.BuyVipActivity;
import com.rentafen.xzimu.activity.WebviewActivity;
import listeners.CancelPayListener;
import listeners.ConfirmPayListener;
import tasks.CacheRunnable;
import tasks.CallbackRunnable;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// 根据任务类型 a 对目标对象 b 执行不同操作的 Runnable。
public final class d implements Runnable {
  public final Object b;
  public final int a; // 任务类型

  /**
   * kind picks the branch in run, and target must be the type that branch casts to, or run throws
   * ClassCastException.
   */
  public d(int kind, Object target) {
    this.a = kind;
    this.b = target;
  }

  // 加载表情字体元数据，并把结果或异常交给加载回调。
  private final void a() {
    androidx.emoji2.text.l_2.b_2 loader = (androidx.emoji2.text.l_2.b_2) this.b;
    // With no callback registered there is nobody to notify, so loading is skipped; the check is
    // made under the loader's lock.
    synchronized (loader.d) {
      if (loader.h == null) {
        return;
      }
    }
    try {
      g0.m_2 fontInfo = loader.d();
      int resultCode = fontInfo.e;
      if (resultCode == 2) {
        synchronized (loader.d) {
        }
      }
      // Any non-zero result becomes an exception and is reported through callback.a below.
      if (resultCode != 0) {
        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
      }
      androidx.emoji2.text.n_2 metadata;
      try {
        // Each trace section is closed in a finally, so the nested sections stay balanced even
        // when a step throws.
        f0.i_2.a_2.a("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
        Context context = loader.a;
        Typeface typeface = c0.e_2.a.b(context, new g0.m_2[] {fontInfo}, 0);
        MappedByteBuffer buffer = c0.l_2.e(loader.a, fontInfo.a);
        if (buffer == null || typeface == null) {
          throw new RuntimeException("Unable to open file.");
        }
        try {
          f0.i_2.a_2.a("EmojiCompat.MetadataRepo.create");
          metadata = new androidx.emoji2.text.n_2(typeface, androidx.emoji2.text.m_2.a(buffer));
        } finally {
          f0.i_2.a_2.b();
        }
      } finally {
        f0.i_2.a_2.b();
      }
      // The callback is read again under the lock; if it is null by now, the metadata is
      // discarded.
      synchronized (loader.d) {
        androidx.emoji2.text.f_2.h_2 callback = loader.h;
        if (callback != null) {
          callback.b(metadata);
        }
      }
      // loader.b() runs on both the success and the failure path.
      loader.b();
    } catch (Throwable t) {
      synchronized (loader.d) {
        androidx.emoji2.text.f_2.h_2 callback = loader.h;
        if (callback != null) {
          callback.a(t);
        }
      }
      loader.b();
    }
  }

  @Override
  public final void run() {
    int type = this.a;
    switch (type) {
      case 0:
        ((ComponentActivity) this.b).invalidateOptionsMenu();
        break;
      case 1: {
        ComponentActivity.e_2 holder = (ComponentActivity.e_2) this.b;
        Runnable runnable = holder.b;
        if (runnable != null) {
          runnable.run();
          // Cleared only after a normal run, so a later run does nothing; if the runnable throws,
          // b stays set.
          holder.b = null;
        }
        break;
      }
      case 3: {
        Toolbar.f_2 presenter = ((Toolbar) this.b).M;
        androidx.appcompat.view.menu.h_2 item;
        if (presenter != null) {
          item = presenter.b;
        } else {
          item = null;
        }
        if (item != null) {
          item.collapseActionView();
        }
        break;
      }
      case 4:
        ((j1_2) this.b).b(false);
        break;
      case 5:
        a();
        break;
      case 6: {
        Context context = (Context) this.b;
        // A new pool is made for each call. Core size 0, at most one thread and zero keep-alive
        // mean its worker ends soon after the task.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        pool.execute(new CacheRunnable(context, 1));
        break;
      }
      case 7: {
        BuyVipActivity activity = ((BuyVipActivity.PayConfirmHolder) this.b).activity;
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.vip_pay_confirm))
                .setMessage(activity.getString(R.string.vip_pay_confirm_content))
                .setPositiveButton(activity.getString(R.string.vip_pay_confirm_positive),
                        new ConfirmPayListener(activity))
                .setNegativeButton(R.string.vip_pay_confirm_negative, new CancelPayListener(activity)).show();
        break;
      }
      case 8: {
        WebviewActivity.SniffWebViewClient client = (WebviewActivity.SniffWebViewClient) this.b;
        View listLayout = client.activity.listLayout;
        ViewGroup.LayoutParams layoutParams = listLayout.getLayoutParams();
        layoutParams.height = 0;   // 高度设为0，收起列表
        listLayout.setLayoutParams(layoutParams);
        client.activity.urlAdapter.d();
        break;
      }
      case 9: {
        AudioDownloader downloader = (AudioDownloader) this.b;
        try {
          File file = new File(downloader.savePath);
          // A non-empty file at savePath counts as already downloaded, and the path is reported
          // without fetching.
          if (file.exists() && file.length() > 0L) {
            // 文件已存在且非空，直接在主线程回调
            String path = downloader.savePath;
            new Handler(Looper.getMainLooper()).post(new PostRunnable(downloader, 4, path));
          } else {
            // A zero-length file is deleted before fetching. If the delete fails, this becomes an
            // IOException reported through kind 5 below.
            if (file.exists() && file.length() == 0L && !file.delete()) {
              throw new IOException("Failed to delete empty file at " + downloader.savePath);
            }
            downloader.onFetched(AudioDownloader.fetch(downloader.source));
          }
        } catch (Exception e) {
          String message = e.getMessage();
          // The message may be null when the exception has none; it is still posted to the main
          // thread.
          new Handler(Looper.getMainLooper()).post(new CallbackRunnable(downloader, 5, message));
        }
        break;
      }
      case 10:
        ((MainHandler.Callback) this.b).onResult(null);
        break;
      case 11:
        ((ApiClient.ApiCallback) this.b).onError(999, "Failed to parse JSON");
        break;
      default: {
        // Every kind not listed above, including 2, lands here and needs a v2.l_2 target.
        v2.l_2 delegate = (v2.l_2) this.b;
        boolean popupShowing = delegate.h.isPopupShowing();
        delegate.t(popupShowing);
        // t receives the new popup state while m still holds the old one; m is updated afterwards.
        delegate.m = popupShowing;
        break;
      }
    }
  }
}
