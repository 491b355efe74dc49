// Stand-in for the OPPO push SDK (com.coloros.mcssdk, under the shrunk names its callers write),
// not served by any registry: the callback of the push manager.
package com.coloros.mcssdk.d;

import com.coloros.mcssdk.e.e;

import java.util.List;

public interface b {
    void a(int code);

    void a(int code, int status);

    void a(int code, List<e> list);

    /** The result of registering: a code (0 for success) and the push token. */
    void a(int code, String registerId);

    void b(int code, int status);

    void b(int code, List<e> list);

    void b(int code, String value);

    void c(int code, List<e> list);

    void d(int code, List<e> list);

    void e(int code, List<e> list);

    void f(int code, List<e> list);

    void g(int code, List<e> list);

    void h(int code, List<e> list);

    void i(int code, List<e> list);
}
