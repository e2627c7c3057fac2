package androidx.activity;

// 将结果分发给已注册的回调；没有回调时暂存结果。
public final class h_2 implements Runnable {
  public final int a;
  public final c.a_2.a_3 b;
  public final ComponentActivity$a c;

  public h_2(ComponentActivity$a registry, int requestCode, c.a_2.a_3 result) {
    this.c = registry;
    this.a = requestCode;
    this.b = result;
  }

  @Override
  public final void run() {
    androidx.activity.result.f_2 registry = c;
    int requestCode = a;
    Object value = b.a;
    String key = (String) registry.a.get(requestCode);

    if (key != null) {
      androidx.activity.result.f_2.a_2 entry = (androidx.activity.result.f_2.a_2) registry.e.get(key);
      if (entry != null) {
        androidx.activity.result.b_2 callback = entry.a;
        if (callback != null) {
          // The callback fires only if the key was still pending in d. Removing it makes a second
          // delivery for the same key do nothing.
          if (registry.d.remove(key)) {
            callback.a(value);
          }
          return;
        }
      }
      // With no live callback the value is parked in f under its key. A request code with no key
      // in a is dropped.
      registry.g.remove(key);
      registry.f.put(key, value);
    }
  }
}
