/* Stand-in for EasyBluetoothFrame's ConnectResultlistner (com.allenliu.classicbt): called on the main thread. */
package com.allenliu.classicbt.listener;

import com.allenliu.classicbt.Connect;

public interface ConnectResultlistner {
    void connectSuccess(Connect connect);

    void connectFailed(Exception e);

    void disconnected();
}
