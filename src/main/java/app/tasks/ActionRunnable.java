/*
 * Runs one deferred UI step picked by kind, casting target to the type that kind expects, so a
 * kind paired with another type of target fails with a ClassCastException. Kinds 9 and 10 end a
 * send-code countdown, and kind 11 swaps a progress dialog for a background reload of the video
 * list. Kind 8 reopens the sniffed-media list that TargetActionRunnable kind 8 collapses. A kind
 * with no case, such as 0 or 2, does nothing.
 */
package app.tasks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import app.ui.BindPhoneDialog;
import app.ui.PhoneLoginDialog;
import app.fragment.VideoListFragment;
import app.audio.MainHandler;
import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.WebviewActivity;

import java.lang.reflect.Method;

/**
 * 动作运行类，用于包装不同类型的运行时操作。
 * <p>
 * 该类实现Runnable接口，通过类型标识对目标对象执行对应的操作。
 *
 * <p>注意：</p>
 * <ul>
 *   <li>通过kind字段标识不同类型的任务</li>
 *   <li>每个任务类型对应特定的处理逻辑</li>
 * </ul>
 */
public final class ActionRunnable implements Runnable {
  /**
   * 目标对象，包含要运行的任务数据。
   */
  public final Object target;
  /**
   * 任务类型标识，用于区分不同类型的任务。
   */
  public final int kind;

  /**
   * 构造函数，创建一个新的实例。
   * <p>
   * 创建指定类型的任务执行器，并绑定相关的目标对象。
   *
   * @param kind 任务类型标识
   * @param target 目标数据对象
   */
  public ActionRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    // 根据不同的任务类型执行相应的操作
    switch (this.kind) {
      // Reports completion with no value: the callback gets null.
      case 12:
        ((MainHandler.ResultCallback) this.target).onResult(null);
        break;
      case 11: {
        final VideoListFragment fragment = (VideoListFragment) this.target;
        androidx.fragment.app.DialogFragment dialog = fragment.progressDialog;
        if (dialog != null) {
          dialog.dismiss();
          // The field is nulled after dismissal so the fragment no longer refers to a closed
          // dialog.
          fragment.progressDialog = null;
        }
        Context context = fragment.getContext();
        // TaskRunnable kind 3 rebuilds the list on a new thread and posts it to the fragment's
        // LiveData; the context is read here, on the calling thread.
        new Thread(new TaskRunnable(fragment, 3, context)).start();
        break;
      }
      // PhoneLoginSendCodeCallback posts this 60 s after a code is sent, restoring the button's
      // original label.
      case 10:
        ((PhoneLoginDialog) this.target).sendCodeButton.setEnabled(true);
        ((PhoneLoginDialog) this.target).sendCodeButton.setText(((PhoneLoginDialog) this.target).activity.getString(R.string.phone_login_send_code));
        break;
      case 9:
        ((BindPhoneDialog) this.target).sendCodeButton.setEnabled(true);
        ((BindPhoneDialog) this.target).sendCodeButton.setText(((BindPhoneDialog) this.target).activity.getString(R.string.phone_login_send_code));
        break;
      case 8: {
        final WebviewActivity.SniffWebViewClient client = (WebviewActivity.SniffWebViewClient) this.target;
        // One failure skips the remaining steps: if expanding throws, the mask is not shown and
        // the adapter is not refreshed.
        try {
          final WebviewActivity activity = client.activity;
          WebviewActivity.expandLayout(activity.listLayout, activity);
          client.activity.maskView.setVisibility(View.VISIBLE);
          client.activity.adapter.notifyDataSetChanged();
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 7: {
        final PlayActivity.PlayerEventListener eventListener = (PlayActivity.PlayerEventListener) this.target;
        eventListener.activity.bufferBar.setVisibility(View.GONE);
        break;
      }
      case 6: {
        final PlayActivity activity = (PlayActivity) this.target;
        activity.mediaPlayer.getVLCVout().attachViews();
        break;
      }
      case 3: {
        // 重建 Activity
        final Activity activity = (Activity) this.target;
        if (!activity.isFinishing()) {
          // Both branches end in exactly one recreate: on P or later, handled stays true and the
          // first call runs; earlier, handled turns false and the second call runs.
          boolean handled = true;
          int sdk = Build.VERSION.SDK_INT;
          if (sdk >= Build.VERSION_CODES.P) {
            activity.recreate();
          } else {
            handled = false;
          }
          if (!handled) {
            activity.recreate();
          }
        }
        break;
      }
      case 1:
        ((Toolbar) this.target).showOverflowMenu();
        break;
    }
  }
}
