package http2;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;

/**
 * 流重置异常类，用于表示HTTP/2流被重置时抛出的异常。
 * <p>
 * 此异常封装了导致流重置的错误码，使得调用方能够了解流重置的具体原因。
 *
 * <p>注意：</p>
 * <ul>
 *   <li>异常消息包含错误码信息</li>
 *   <li>errorCode字段包含导致流重置的具体错误码</li>
 * </ul>
 *
 * @see ErrorCode
 */
public final class StreamResetException extends IOException {
  /**
   * 导致流重置的错误码。
   */
  public final ErrorCode errorCode;

  /**
   * 构造函数，创建一个新的StreamResetException实例。
   * <p>
   * 异常消息包含"stream was reset: "前缀和错误码信息。
   *
   * @param errorCode 导致流重置的错误码
   */
  public StreamResetException(ErrorCode errorCode) {
    // 调用父类构造函数，设置异常消息
    super("stream was reset: " + errorCode);
    // 存储错误码信息
    this.errorCode = errorCode;
  }
}
