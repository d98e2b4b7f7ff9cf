/*
 * Queues a purchase as a custom event: the parent fills the "u_"-prefixed name, category, label
 * and value fields, then this class adds revenue, currency, product, order and the optional
 * campaign and content ids set through the chained setters.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.event.EventModel;
import com.elbelor.sdk.util.StringUtils;

public class PurchaseEventRequest extends CustomEventRequest {
    
    private final double revenueAmount;
    private final String currency;
    private final String productId;
    private final String orderId;
    
    /**
     * Optional; these stay null unless campaignId or contentId is called before send.
     */
    private String campaignId;
    private String contentId;
    
    public PurchaseEventRequest(String eventName, double revenueAmount, String currency, String productId, String orderId) {
        super(eventName);
        
        this.revenueAmount = revenueAmount;
        this.currency = currency;
        this.productId = productId;
        this.orderId = orderId;
    }
    
    @Override
    protected void onCreateEventModel(EventModel eventModel) {
        super.onCreateEventModel(eventModel);
        
        eventModel.setRevenueAmount(revenueAmount);
        eventModel.setCurrency(currency);
        eventModel.setProductId(productId);
        eventModel.setDspCampaignId(campaignId);
        eventModel.setDspContentId(contentId);
        eventModel.setOrderId(orderId);
    }
    
    /**
     * A zero amount or an empty currency stops send before any logging or queuing, so
     * revenueAmount 0.0 with currency "USD" is dropped; negative amounts pass.
     */
    @Override
    protected boolean isValidParameters() {
        return 0 != revenueAmount && !StringUtils.isEmpty(currency) && super.isValidParameters();
    }
    
    /**
     * Lists the purchase fields in place of the parent's value or values map.
     */
    @Override
    protected String getLogMessage() {
        return String.format("trackEvent(category: %s, action(eventName): %s, label: %s" +
                ", revenueAmount: %s, currency: %s, orderId: %s, productId: %s, campaignId: %s, contentId: %s)",
            category, name, label, revenueAmount, currency, orderId, productId, campaignId, contentId);
    }
    
    public PurchaseEventRequest campaignId(String campaignId) {
        this.campaignId = campaignId;
        
        return this;
    }
    
    public PurchaseEventRequest contentId(String contentId) {
        this.contentId = contentId;
        
        return this;
    }
}
