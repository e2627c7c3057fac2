package http2;

/**
 * HTTP2设置参数类，用于管理HTTP/2连接中的各种设置参数。
 * <p>
 * 它使用位掩码来跟踪哪些参数已被设置，并提供方法来获取参数值。
 *
 * <p>主要功能：</p>
 * <ul>
 *   <li>提供参数值的获取和设置方法</li>
 *   <li>支持初始窗口大小的获取</li>
 *   <li>使用位掩码跟踪已设置的参数</li>
 * </ul>
 *
 * <p>注意：</p>
 * <ul>
 *   <li>支持10个参数索引</li>
 *   <li>未设置初始窗口大小时返回默认值65535</li>
 * </ul>
 */
public final class Settings {
  /**
   * 参数值数组，用于存储10个设置参数的值。
   * <p>
   * 每个位置对应一个参数索引。
   */
  public final int[] values = new int[10];

  /**
   * 已设置参数的位掩码，用于跟踪哪些参数已被设置。
   * <p>
   * 每个位对应一个参数索引，1表示已设置，0表示未设置。
   */
  public int set;

  /**
   * 获取初始窗口大小参数值。
   * <p>
   * 如果已设置初始窗口大小参数（通过检查第7位），则返回该参数值，
   * 否则返回默认值65535。
   *
   * @return 如果已设置则返回配置的窗口大小，否则返回默认值65535
   */
  public final int getInitialWindowSize() {
    // 检查第7位是否已设置
    return (set & 0x80) != 0
            ? values[7]
            : 65535;  // 默认窗口大小
  }

  /**
   * 设置指定索引的参数值。
   * <p>
   * 设置参数的值，并更新位掩码以标记该参数已被设置。
   * 索引超出范围时不做任何处理。
   *
   * @param id 要设置的参数索引，有效范围为0到values.length-1
   * @param value 要设置的参数值
   */
  public final void set(int id, int value) {
    // 检查索引是否在有效范围内
    if (id < 0 || id >= values.length) {
      // Out-of-range ids, including negatives, are ignored without error. So values is never
      // overrun and set only holds bits 0 to 9. Id 7 sets bit 0x80, which getInitialWindowSize
      // checks.
      return; // 索引无效，直接返回
    }

    // 使用位运算更新已设置参数的位掩码
    set |= (1 << id);
    // 存储参数值
    values[id] = value;
  }
}
