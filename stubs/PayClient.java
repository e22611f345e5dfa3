/**
 * STAND-IN for the carrier SMS billing SDK (not available here). It only builds the order from its
 * arguments; it sends nothing and never charges. Sending is TaskTimer's job, which answers unpaid.
 */
public final class PayClient {

    /**
     * channel: SMS number; feeCode: fee in yuan (at least 1); productCode and serviceCode are put into
     * the SMS text; productName becomes the service name. Never returns null.
     */
    public static PayResult request(String channel, String feeCode, String productCode, String serviceCode, String productName) {
        PayResult result = new PayResult();
        result.smsNumber = channel;
        result.smsContent = new StringBuffer(feeCode).append(productCode).append(serviceCode).toString();
        int price = 0;
        try {
            price = Integer.parseInt(feeCode);
        } catch (Exception e) {
        }
        result.price = price > 0 ? price : 1;
        result.serviceName = productName;
        result.extraNumber = null;
        result.extraContent = null;
        return result;
    }
}
