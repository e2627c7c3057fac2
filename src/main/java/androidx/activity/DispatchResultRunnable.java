/*
 * Runnable that, when run, unwraps the SynchronousResult and hands its value to the registry's
 * dispatchResult under the stored request code.
 */
package androidx.activity;

// 将结果分发给已注册的回调；没有回调时暂存结果。
public final class DispatchResultRunnable implements Runnable {
  public final int requestCode;
  public final androidx.activity.result.contract.ActivityResultContract.SynchronousResult result;
  public final androidx.activity.result.ActivityResultRegistry registry;

  public DispatchResultRunnable(androidx.activity.result.ActivityResultRegistry registry, int requestCode, androidx.activity.result.contract.ActivityResultContract.SynchronousResult result) {
    this.registry = registry;
    this.requestCode = requestCode;
    this.result = result;
  }

  @Override
  public final void run() {
    // The value is read from the result only at run time, and the registry receives the bare
    // value, not the SynchronousResult wrapper.
    registry.dispatchResult(requestCode, result.getValue());
  }
}
