package androidx.activity;

// 将结果分发给已注册的回调；没有回调时暂存结果。
public final class h_2 implements Runnable {
  public final int a;
  public final androidx.activity.result.contract.ActivityResultContract.SynchronousResult b;
  public final androidx.activity.result.ActivityResultRegistry c;

  public h_2(androidx.activity.result.ActivityResultRegistry registry, int requestCode, androidx.activity.result.contract.ActivityResultContract.SynchronousResult result) {
    this.c = registry;
    this.a = requestCode;
    this.b = result;
  }

  @Override
  public final void run() {
    androidx.activity.result.ActivityResultRegistry registry = c;
    int requestCode = a;
    Object value = b.getValue();
    registry.dispatchResult(requestCode, value);
  }
}
