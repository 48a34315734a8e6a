// Stand-in for BDLocationListener (com.baidu.location): hears LocationClient's fix.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
