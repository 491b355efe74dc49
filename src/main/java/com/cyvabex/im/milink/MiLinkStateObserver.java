/*
 * Turns MiLink connection callbacks into three app-level states and tells registered
 * StateListeners when the state changes. The server-state and login-state callbacks ignore their
 * own arguments when deciding. Instead they re-read whether MiLink is logged in and pass that to
 * updateState, which combines it with HostResolver's network check. Entering the
 * online-but-logged-out state also re-initialises MiLink through MiLinkClientAdapter with the
 * account's credentials. Listeners hear only transitions, except a listener added with callback
 * set, which is told the live state at once.
 */
package com.cyvabex.im.milink;

import com.mi.milink.sdk.client.MiLinkObserver;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.HostResolver;

import java.util.ArrayList;
import java.util.List;

public class MiLinkStateObserver extends MiLinkObserver {

    public interface StateListener {
        void onLoggedIn();
        void onNoNetwork();
        void onDisconnected();
    }

    /**
     * 0 is offline, 1 is online but not logged in and 2 is logged in, as set in updateState.
     * Because it starts at 0, a first report of no network notifies nobody.
     */
    private int state = 0;
    private List<StateListener> listeners = new ArrayList<>();

    private boolean started = false;

    private static MiLinkStateObserver instance = null;

    private MiLinkStateObserver() {
    }

    public static synchronized MiLinkStateObserver getInstance() {
        if (instance == null) {
            synchronized (MiLinkStateObserver.class) {
                if (instance == null) {
                    instance = new MiLinkStateObserver();
                }
            }
        }
        return instance;
    }

    private void updateState(boolean isLogin) {
        boolean network = HostResolver.isOnline();
        FriendiumLog.warn("---" + "network=" + network + "," + "isLogin=" + isLogin + ",miLinkState=" + state);
        // Login takes precedence over the network check: a logged-in report moves to state 2 even
        // if HostResolver says offline.
        if (isLogin) {
            // Listeners are called only on a change, so repeated reports of the same state do
            // nothing. The state is assigned after the loop, so a listener that reads it while
            // being notified still sees the old value.
            if (state != 2) {
                for (StateListener l : listeners) {
                    // Each call is wrapped on its own, so a listener that throws does not stop the
                    // rest from being notified.
                    try {
                    	l.onLoggedIn();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                state = 2;
            }
        } else {
            if (network) {
                if (state != 1) {
                    for (StateListener l : listeners) {
                        try {
                        	l.onDisconnected();
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    state = 1;
                    // Reconnect runs only on entering state 1. Later logged-out reports while
                    // still online stay in state 1 and do not retry.
                    reconnect();
                }
            } else {
                if (state != 0) {
                    for (StateListener l : listeners) {
                        try {
                            l.onNoNetwork();
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    state = 0;
                }
            }
        }
        FriendiumLog.warn("miLinkState=" + state);
    }

    private void reconnect() {
        // 账号已登录时重新初始化MiLink
        if(!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        // The uuid is turned into a string by concatenation. The service token and security key
        // become MiLink's token and key, with debug off.
        String userName = AccountManager3.getInstance().getUuid() + "";
        String userToken = AccountManager3.getInstance().getServiceToken();
        String sid = AccountManager3.getInstance().getSecurityKey();
        MiLinkClientAdapter.getInstance().init(userName, userToken, sid,false);
    }

    @Override
    public void onSuicideTime(int pid) {
        FriendiumLog.warn("MiLinkStatusObserver , MiLink onSuicideTime, servicePid:" + pid);
    }

    @Override
    public void onInternalError(int errorCode, String errorMsg) {
        FriendiumLog.warn("MiLinkStatusObserver , MiLink onInternalError, errCode:" + errorCode + ", errMsg:" + errorMsg);
    }

    @Override
    public void onServiceConnected(long millis) {
        FriendiumLog.warn("MiLinkStatusObserver , MiLinkObserver onServiceConnected, timePoint:" + millis + ",  isMiLinkLogined = " + MiLinkClientAdapter.getInstance().isLoggedIn());
    }

    @Override
    public void onServerStateUpdate(int oldState, int newState) {
        boolean isMiLinkLogined = MiLinkClientAdapter.getInstance().isLoggedIn();
       FriendiumLog.error("MiLinkStatusObserver , MiLinkObserver onServerStateUpdate, oldState:" + oldState + ",newState:" + newState + ",  isMiLinkLogined = " + isMiLinkLogined);
        updateState(isMiLinkLogined);
    }

    @Override
    public void onLoginStateUpdate(int state) {
        boolean isMiLinkLogined = MiLinkClientAdapter.getInstance().isLoggedIn();
        FriendiumLog.error("MiLinkStatusObserver , MiLinkObserver onLoginStateUpdate, state = " + state + ",   isMiLinkLogined = " + isMiLinkLogined);
        updateState(isMiLinkLogined);
    }

    public void addListener(StateListener listener) {
        addListener(listener, false);
    }

    public void addListener(StateListener listener, boolean callback) {
        // A listener already present is not added twice, but with callback set it is still told
        // the current state again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (callback) {
            // The replay reads the live login and network status rather than the cached state, so
            // it can differ from the last transition listeners were told about.
            boolean isLogin = MiLinkClientAdapter.getInstance().isLoggedIn();
            boolean network = HostResolver.isOnline();
            if (isLogin) {
                listener.onLoggedIn();
            } else {
                if (network) {
                    listener.onDisconnected();
                } else {
                    listener.onNoNetwork();
                }
            }
        }
    }

    public void removeListener(StateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
