/*
 * Adapts ComponentActivity.reportFullyDrawn to a Kotlin no-argument function, so code holding a
 * Function0 can trigger it; invoke returns null.
 */
package androidx.activity;

// 被调用时通知 Activity 已完全绘制。
public final class ReportFullyDrawnFunction implements kotlin.jvm.functions.Function0 {

  public final ComponentActivity activity;

  public ReportFullyDrawnFunction(ComponentActivity activity) {
    this.activity = activity;
  }

  @Override
  public final Object invoke() {
    activity.reportFullyDrawn();
    return null;
  }
}
