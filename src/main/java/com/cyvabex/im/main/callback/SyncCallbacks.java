package com.cyvabex.im.main.callback;

public interface SyncCallbacks {

    /**
     * 同步回调
     */
    interface OnSyncListener {

        /**
         * 同步接口回调
         *
         * @param dealType   the deal type that was sent
         * @param contractId the contract the deal was for
         * @param success    whether the server accepted the deal
         */
        void onSync(int dealType, long contractId, boolean success, int retCode);

    }
}
