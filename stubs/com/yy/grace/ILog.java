// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

public interface ILog {
    void i(Object id, String msg, Object... args);

    void d(Object id, String msg, Object... args);

    void e(Object id, String msg, Object... args);

    void i(Object id, String msg);

    void d(Object id, String msg);

    void e(Object id, String msg, Throwable e);
}
