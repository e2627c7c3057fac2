package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.j1_2;
import androidx.lifecycle.Lifecycle;

import app.ui.BindPhoneDialog;
import app.ui.PhoneLoginDialog;
import app.ui2.VideoListFragment;
import app.audio.MainHandler;
import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.WebviewActivity;
import com.google.android.material.sidesheet.SideSheetBehavior;
import tasks.CallbackRunnable;

import java.lang.reflect.Method;

/**
 * 动作运行类，用于包装不同类型的运行时操作。
 * <p>
 * 该类实现Runnable接口，通过类型标识对目标对象执行对应的操作。
 *
 * <p>注意：</p>
 * <ul>
 *   <li>通过a字段标识不同类型的任务</li>
 *   <li>每个任务类型对应特定的处理逻辑</li>
 * </ul>
 */
public final class j_2 implements Runnable {
  /**
   * 目标对象，包含要运行的任务数据。
   */
  public final Object b;
  /**
   * 任务类型标识，用于区分不同类型的任务。
   */
  public final int a;

  /**
   * 构造函数，创建一个新的实例。
   * <p>
   * 创建指定类型的任务执行器，并绑定相关的目标对象。
   *
   * @param kind 任务类型标识
   * @param target 目标数据对象
   */
  public j_2(int kind, Object target) {
    // kind picks the branch in run, and target must match that branch's cast.
    this.a = kind;
    this.b = target;
  }

  @Override
  public final void run() {
    int type = this.a;
    // 根据不同的任务类型执行相应的操作
    switch (type) {
      // Any kind without its own case, including 13, 14 and negatives, needs a v2.f_2 target.
      default: {
        // 默认情况，处理其他类型的任务
        ((v2.f_2) this.b).t(true);
        break;
      }
      case 12:
        ((MainHandler.Callback) this.b).onResult(null);
        break;
      case 11: {
        final VideoListFragment fragment = (VideoListFragment) this.b;
        androidx.fragment.app.n_2 dialog = fragment.loadingDialog;
        if (dialog != null) {
          // The dialog is dismissed and its reference cleared before the background thread starts,
          // so a repeat run skips it.
          dialog.S(false, false);
          fragment.loadingDialog = null;
        }
        Context context = fragment.i();
        // A new thread is started on every run.
        new Thread(new CallbackRunnable(fragment, 3, context)).start();
        break;
      }
      case 10:
        ((PhoneLoginDialog) this.b).sendCodeButton.setEnabled(true);
        ((PhoneLoginDialog) this.b).sendCodeButton.setText(((PhoneLoginDialog) this.b).activity.getString(R.string.phone_login_send_code));
        break;
      case 9:
        ((BindPhoneDialog) this.b).sendCodeButton.setEnabled(true);
        ((BindPhoneDialog) this.b).sendCodeButton.setText(((BindPhoneDialog) this.b).activity.getString(R.string.phone_login_send_code));
        break;
      case 8: {
        final WebviewActivity.SniffWebViewClient client = (WebviewActivity.SniffWebViewClient) this.b;
        try {
          final WebviewActivity activity = client.activity;
          WebviewActivity.SniffWebViewClient.expandLayout(activity.listLayout, activity);
          client.activity.maskView.setVisibility(View.VISIBLE);
          client.activity.urlAdapter.d();
        } catch (Exception e) {
          // Failures while expanding the list are only printed and do not propagate.
          e.printStackTrace();
        }
        break;
      }
      case 7: {
        final PlayActivity.PlayerEventListener eventListener = (PlayActivity.PlayerEventListener) this.b;
        eventListener.activity.bufferBar.setVisibility(View.GONE);
        break;
      }
      case 6: {
        final PlayActivity p = (PlayActivity) this.b;
        p.mediaPlayer.getVLCVout().attachViews();
        break;
      }
      case 5: {
        androidx.lifecycle.r_2 owner = (androidx.lifecycle.r_2) this.b;
        // ON_PAUSE is sent when b is zero, and c records it. ON_STOP follows only if a is also
        // zero and the pause was sent, so stop never precedes pause.
        if (owner.b == 0) {
          owner.c = true;
          owner.f.e(Lifecycle.Event.ON_PAUSE);
        }
        if (owner.a == 0 && owner.c) {
          owner.f.e(Lifecycle.Event.ON_STOP);
          owner.d = true;
        }
        break;
      }
      case 4:
        ((androidx.emoji2.text.l_2.b_2) this.b).c();
        break;
      case 3: {
        // 重建 Activity；API 26/27 通过反射方法重建，失败时回退到 recreate()
        final Activity activity = (Activity) this.b;
        // Finishing activities are left alone.
        if (!activity.isFinishing()) {
          boolean handled = true;
          int sdk = Build.VERSION.SDK_INT;
          // From API 28 the plain recreate() is used directly.
          if (sdk >= 28) {
            activity.recreate();
          } else {
            boolean isApi26Or27 = sdk == 26 || sdk == 27;
            // The reflective path needs z.e_2.f on API 26 and 27, and e or d on the others;
            // otherwise handled becomes false and recreate() is used.
            if ((!isApi26Or27 || z.e_2.f != null) && (z.e_2.e != null || z.e_2.d != null)) {
              try {
                Object token = z.e_2.c.get(activity);
                if (token != null) {
                  Object activityThread = z.e_2.b.get(activity);
                  if (activityThread != null) {
                    Application application = activity.getApplication();
                    z.e_2.a_2 callbacks = new z.e_2.a_2(activity);
                    // Callbacks are registered before the call, and their removal via z.c_2 is
                    // posted on both the success and the failure path.
                    application.registerActivityLifecycleCallbacks(callbacks);
                    Handler handler = z.e_2.g;
                    handler.post(new z.b_2(callbacks, token));
                    try {
                      if (isApi26Or27) {
                        Method method = z.e_2.f;
                        Boolean no = Boolean.FALSE;
                        // Arguments are passed by position; their order and count must match the
                        // reflected method.
                        method.invoke(activityThread, new Object[] {token, null, null, 0, no, null, null, no, no});
                      } else {
                        activity.recreate();
                      }
                    } catch (Throwable inner) {
                      // Cleanup is posted before rethrowing. The outer catch then sets handled to
                      // false, which falls back to recreate().
                      z.e_2.g.post(new z.c_2(application, callbacks));
                      throw inner;
                    }
                    handler.post(new z.c_2(application, callbacks));
                  } else {
                    handled = false;
                  }
                } else {
                  handled = false;
                }
              } catch (Throwable t) {
                handled = false;
              }
            } else {
              handled = false;
            }
          }
          if (!handled) {
            activity.recreate();
          }
        }
        break;
      }
      case 2:
        ((j1_2) this.b).a();
        throw null;
      case 1:
        ((Toolbar) this.b).n();
        break;
      case 0:
        k_2.c((k_2) this.b);
        break;
      case 15: {
        final SideSheetBehavior.c_2 runnable = (SideSheetBehavior.c_2) this.b;
        // b is cleared first. While helper.g() returns true, a is called again with the same
        // value; otherwise t applies it only when h is 2.
        runnable.b = false;
        final q0.c_2 helper = runnable.this$0.i;
        if (helper != null && helper.g()) {
          runnable.a(runnable.a);
        } else {
          SideSheetBehavior behavior = runnable.this$0;
          if (behavior.h == 2) {
            behavior.t(runnable.a);
          }
        }
        break;
      }
    }
  }
}
