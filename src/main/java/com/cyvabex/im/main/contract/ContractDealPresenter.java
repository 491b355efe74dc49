/*
 * Sends one contract deal request for the current account and reports its outcome to a
 * caller-supplied listener. The request is built and sent with a blocking sendSync inside a task
 * given to AsyncExecutor, and the outcome is posted back through AppEnv's handler. Success needs
 * three checks to pass in turn: the transport codes, response parsing, and the response's own
 * retCode.
 */
package com.cyvabex.im.main.contract;

import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.callback.SyncCallbacks;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MiliaoContractC2S;
import com.cyvabex.im.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

public class ContractDealPresenter extends DisposableHolder {
    private SyncCallbacks.OnSyncListener view;

    public ContractDealPresenter(SyncCallbacks.OnSyncListener view) {
        this.view = view;
    }

    /**
     * dealType, contractId and groupId go unchanged into the request, and dealType and contractId
     * are echoed back in onSync so one listener can tell calls apart.
     */
    public void dealContract(int dealType, long contractId, long groupId, SyncCallbacks.OnSyncListener listener) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                MiliaoContractC2S.DealContractReq.Builder reqData = MiliaoContractC2S.DealContractReq.newBuilder();
                reqData.setUid(AccountManager3.getInstance().getUuid());
                reqData.setGroupId(groupId);
                reqData.setDealType(dealType);
                reqData.setContractId(contractId);

                PacketData reqPacketData = new PacketData();
                reqPacketData.setCommand("miliao.contract.deal");
                reqPacketData.setData(reqData.build().toByteArray());

                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(reqPacketData);
                List<String> successList = new ArrayList<>();
                boolean result = false;
                // -1 stays when no response retCode could be read: a null reply, a non-zero mns or
                // busi code, or a parse exception.
                int retCode = -1;
                // Both transport-level codes must be zero before the payload is parsed; otherwise
                // only busiCode, or null when there is no reply, is logged.
                if (retData != null && (retData.getMnsCode() == 0 && retData.getBusiCode() == 0)) {
                    try {
                        MiliaoContractC2S.DealContractRsp rspData = MiliaoContractC2S.DealContractRsp
                                .parseFrom(retData.getData());
                        if (rspData != null && rspData.getRetCode() == 0) {
                            result = true;
                        } else {
                            // A non-zero response code is handed to the listener, e.g. retCode 5
                            // gives onSync(dealType, contractId, false, 5).
                            if (rspData != null) {
                                retCode = rspData.getRetCode();
                            }
                            FriendiumLog.error("PendingPresenter" + "requestCancellation fail , rspData == " +
                                    (rspData != null ? rspData.getRetCode() : "null"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    FriendiumLog.error("PendingPresenter" + "requestCancellation fail , retData == " +
                            (retData != null ? retData.getBusiCode() : "null"));
                }
                // With a null listener the request still goes out but nothing is reported. Success
                // arrives as (true, -1), since retCode is only overwritten on failure.
                if (listener != null) {
                    final boolean finalResult = result;
                    final int finalRetCode = retCode;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSync(dealType, contractId, finalResult, finalRetCode);
                        }
                    });
                }
            }
        });
    }
}
