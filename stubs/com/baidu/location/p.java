// Stand-in for the location SDK's result callback (com.baidu.location.p): n.bx() hands it the
// fix as JSON {"content":{"point":{"x":"<longitude>","y":"<latitude>"}}}.
package com.baidu.location;

public interface p {
    void onReceive(String json);
}
