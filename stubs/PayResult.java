/**
 * STAND-IN for the carrier SMS billing SDK's order result (not available here).
 * Holds what PayClient.request answers: the SMS to send for one fee, and an optional second SMS.
 */
public final class PayResult {
    /** number the fee SMS goes to */
    public String smsNumber;
    /** text of the fee SMS */
    public String smsContent;
    /** fee of one SMS in yuan, always > 0 */
    public int price;
    public String serviceName;
    /** number of a second SMS; null = no second SMS */
    public String extraNumber;
    public String extraContent;
}
