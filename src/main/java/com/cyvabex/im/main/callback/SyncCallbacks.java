package com.cyvabex.im.main.callback;

public interface SyncCallbacks {

    /**
     * 同步回调
     */
    interface OnSyncListener {

        /**
         * offset 同步接口回调
         *
         * @param code   状态码
         * @param offset 下次使用的offset
         * @param ifmore 是否还有,有就再次同步
         */
        void onSync(int code, long offset, boolean ifmore, int retCode);

    }
}
