/*
 * Callback interface with one method that receives two billing client values.
 */
package app.billing;

public interface ConsumeResponseListener {

    public abstract void onConsumeResponse(com.android.billingclient.api.d_2 billingResult, com.android.billingclient.api.h_2 purchaseToken);
}
