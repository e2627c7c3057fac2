package androidx.activity;

// 被调用时通知 Activity 已完全绘制。
public final class e_2 implements j3.a_2 {

  public final ComponentActivity a;

  public e_2(ComponentActivity activity) {
    this.a = activity;
  }

  @Override
  public final Object a() {
    // Returns null; the call matters only for reportFullyDrawn.
    a.reportFullyDrawn();
    return null;
  }
}
