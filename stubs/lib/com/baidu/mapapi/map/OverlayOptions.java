/* Stand-in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi.map). */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay newOverlay();
}
