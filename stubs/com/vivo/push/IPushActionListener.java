// Stand-in for the vivo push SDK (not served by any registry): the callback of a push switch.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
