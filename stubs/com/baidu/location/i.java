// Stand-in for the location SDK's fix callback (com.baidu.location.i): n calls it when a
// position fix has arrived.
package com.baidu.location;

public interface i {
    void onLocationChanged();
}
