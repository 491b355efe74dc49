package com.cyvabex.im.library.pay.ui.wallet.bean;

/**
 * A Play purchase whose consume or confirm failed, kept (as JSON) to be retried.
 */
public class GooglePayRechargeData {
    public String sku;
    public String token;
}
