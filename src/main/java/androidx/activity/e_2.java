package androidx.activity;

// 被调用时通知 Activity 已完全绘制。
public final class e_2 implements kotlin.jvm.functions.Function0 {

  public final ComponentActivity a;

  public e_2(ComponentActivity activity) {
    this.a = activity;
  }

  @Override
  public final Object invoke() {
    // Returns null; the call matters only for reportFullyDrawn.
    a.reportFullyDrawn();
    return null;
  }
}
