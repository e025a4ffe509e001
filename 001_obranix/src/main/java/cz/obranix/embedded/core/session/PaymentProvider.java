/*
 * Describes one payment provider through which a session's credit is recharged, built either from
 * a server JSON description or from explicit values. The parameters a provider requires are kept
 * as bit flags in paramTypes, and requestIsValid checks a PaymentRequest against them.
 * rechargeCredit copies the request, checks the provider ID and parameters, passes it to
 * ServerApi, and flags the GUI session for update. It then stores the request and response as a
 * pair under the object's lock. The nested constant classes and the toJS, appendToJS and
 * appendToLog methods turn codes and state into text for the GUI and the log.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.device.PaymentTerminal;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.net.serverlink.ServerApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProvider {
    /**
     * Inclusive upper bound on the amount, checked by requestIsValid only when the provider
     * requires an amount.
     */
    public static int MAX_RECHARGE_AMOUNT = 1000000;
    public static String LOCAL_PROVIDER_ID = "local";
    public final String id;
    public String name;
    public int type;
    public int paramTypes;
    public PaymentTerminal paymentTerminal;
    protected final Session session;
    private PaymentRequest lastRequest;
    private PaymentResponse lastResponse;

    /**
     * The JSON constructor keeps only INTERNAL; any other type becomes UNKNOWN. toString prints
     * any unlisted value, such as 1, as "UNKNOWN".
     */
    public static abstract class ProviderType {
        public static final int UNKNOWN = -1;
        public static final int INTERNAL = 0;
        public static final int LOCAL = 2;

        public static String toString(int src) {
            switch (src) {
                case INTERNAL:
                    return "INTERNAL";

                case LOCAL:
                    return "LOCAL";

                default:
                    return "UNKNOWN";
            }
        }
    }

    public static abstract class PaymentState {
        public static final String CREATED = "created";
        public static final String PENDING = "pending";
        public static final String COMPLETED = "completed";
        public static final String CANCELED = "canceled";
        public static final String FAILED = "failed";
        public static final String EXPIRED = "expired";
    }

    /**
     * Each parameter kind occupies its own bit, so a provider's requirements are combined with OR
     * and MASK covers all five.
     */
    public static abstract class PaymentParamType {
        public static final int UNKNOWN = -1;
        public static final int CODE = 1 << 0;
        public static final int USER_NAME = 1 << 1;
        public static final int PASSWORD = 1 << 2;
        public static final int ID_CARD = 1 << 3;
        public static final int AMOUNT = 1 << 4;
        public static final int MASK = CODE | USER_NAME | PASSWORD | ID_CARD | AMOUNT;

        public static String toString(int src) {
            // With no known bit set, the result is "ACK_NONE"; otherwise each set bit appends its
            // name followed by a dash.
            if (0 == (src & MASK)) {
                return "ACK_NONE";
            }

            StringBuffer result = new StringBuffer(32);

            if (0 != (CODE & src)) {
                result.append("CODE-");
            }

            if (0 != (USER_NAME & src)) {
                result.append("USERNAME-");
            }

            if (0 != (PASSWORD & src)) {
                result.append("PASSWORD-");
            }

            if (0 != (ID_CARD & src)) {
                result.append("IDCARD-");
            }

            if (0 != (AMOUNT & src)) {
                result.append("AMOUNT-");
            }

            // Removes the trailing dash, which the earlier check guarantees exists; for example,
            // CODE|AMOUNT (17) yields "CODE-AMOUNT".
            result.deleteCharAt(result.length() - 1);

            return result.toString();
        }

        /**
         * Matches case-insensitively. Any other text yields UNKNOWN (-1), which has every bit set,
         * so OR-ing it into a flag set makes the whole set -1.
         */
        public static int parse(String src) {
            return "code".equals(src.toLowerCase()) ? CODE
                    : "user".equals(src.toLowerCase()) ? USER_NAME
                    : "pwd".equals(src.toLowerCase()) ? PASSWORD
                    : "card".equals(src.toLowerCase()) ? ID_CARD :
                    "amount".equals(src.toLowerCase()) ? AMOUNT :
                            UNKNOWN;
        }
    }

    public static class PaymentRequest {
        public String provider;
        public String code;
        public String user;
        public String pwd;
        public String card;
        public double amount;

        public PaymentRequest() {
        }

        public PaymentRequest(String provider, String code, String user, String pwd, String card, double amount) {
            this.provider = provider;
            this.code = code;
            this.user = user;
            this.pwd = pwd;
            this.card = card;
            this.amount = amount;
        }

        /**
         * Locks the source so that all six fields are copied consistently with the synchronized
         * toJson and toJS.
         */
        public PaymentRequest(PaymentRequest src) {
            synchronized (src) {
                provider = src.provider;
                code = src.code;
                user = src.user;
                pwd = src.pwd;
                card = src.card;
                amount = src.amount;
            }
        }

        /**
         * Reads the fields flat from the object. org.json's optString gives "" for a missing key
         * and optDouble gives NaN, and a NaN amount fails requestIsValid's range check.
         */
        public PaymentRequest(JSONObject src) {
            provider = src.optString("provider");
            code = src.optString("code");
            user = src.optString("user");
            pwd = src.optString("pwd");
            card = src.optString("card");
            amount = src.optDouble("amount");
        }

        /**
         * Nests the five parameters under "params" beside "provider".
         */
        public synchronized JSONObject toJson() throws JSONException {
            JSONObject params = new JSONObject();

            params.put("code", code);
            params.put("user", user);
            params.put("pwd", pwd);
            params.put("card", card);
            params.put("amount", amount);

            JSONObject result = new JSONObject();
            result.put("provider", provider);
            result.put("params", params);

            return result;
        }

        /**
         * Builds a JavaScript object literal with unquoted keys. It adds amountAsString, the
         * amount formatted by Language, next to the raw number.
         */
        public synchronized String toJS() {
            StringBuffer sb = new StringBuffer(128);
            sb.append("{").append("provider:").append(JSONObject.quote(provider))
                    .append(",params:{").append("user:").append(JSONObject.quote(user))
                    .append(",code:").append(JSONObject.quote(code))
                    .append(",pwd:").append(JSONObject.quote(pwd))
                    .append(",card:").append(JSONObject.quote(card))
                    .append(",amount:").append(amount)
                    .append(",amountAsString:").append(JSONObject.quote(Language.getInstance().formatCredit(amount)))
                    .append("}}");

            return sb.toString();
        }
    }

    /**
     * Immutable result of a recharge: SUCCESS is 0 and the error codes are 2 to 4.
     */
    public static class PaymentResponse {
        public static final int SUCCESS = 0;
        public static final int ERR_UNKNOWN_PROVIDER = 1 + 1;
        public static final int ERR_TRANSACTION_FAILED = 1 + 2;
        public static final int ERR_BAD_REQUEST = 1 + 3;
        public final int result;
        public final double amount;
        public final String message;

        public PaymentResponse (PaymentResponse src) {
            this(src.result, src.amount, src.message);
        }

        public PaymentResponse(int result, double amount, String message) {
            this.result = result;
            this.amount = amount;
            this.message = message;
        }

        /**
         * getInt throws JSONException if "result" is missing. On success the message is always the
         * recharge constant, whatever "msg" holds. Otherwise the trimmed "msg" is used, falling
         * back to the page-load error when it is empty.
         */
        public PaymentResponse(JSONObject src) throws JSONException {
            result = src.getInt("result");
            amount = src.optDouble("amount");

            if (SUCCESS == result) {
                message = Language.MSG_CREDIT_RECHARGED;
            } else {
                String msg = src.optString("msg").trim();

                if (0 == msg.length()) {
                    msg = Language.MSG_PAGE_LOAD_ERROR;
                }

                this.message = msg;
            }
        }

        /**
         * When guiSanitized is true, the message is passed through GuiManager's sanitize before
         * quoting.
         */
        public String toJS (boolean guiSanitized) {
            StringBuffer sb = new StringBuffer(128);

            sb.append("{").append("result:").append(result)
                    .append(",amount:").append(amount)
                    .append(",message:").append(JSONObject.quote(guiSanitized ?
                    GuiManager.getInstance().sanitize(message) : message))
                    .append("}");

            return sb.toString();
        }
    }

    public String getGuiTag () {
        return "";
    }

    /**
     * A type of -1 (UNKNOWN) marks a provider that the JSON constructor rejected.
     */
    public boolean isValid() {
        return -1 != this.type;
    }

    /**
     * Returns a copy so callers cannot alter the stored request; it shares the object lock with
     * rechargeCredit's update.
     */
    public synchronized PaymentRequest getLastRequest() {
        if (null == lastRequest) {
            return null;
        }

        return new PaymentRequest(lastRequest);
    }

    public synchronized PaymentResponse getLastResponse() {
        if (null == lastResponse) {
            return null;
        }

        return new PaymentResponse(lastResponse);
    }

    public synchronized boolean lastRequestSucceeded() {
        return null != lastResponse && PaymentResponse.SUCCESS == lastResponse.result;
    }

    public boolean requestNeedsCode() {
        return 0 != (PaymentParamType.CODE & paramTypes);
    }

    public boolean requestNeedsUserName() {
        return 0 != (PaymentParamType.USER_NAME & paramTypes);
    }

    public boolean requestNeedsPassword() {
        return 0 != (PaymentParamType.PASSWORD & paramTypes);
    }

    public boolean requestNeedsIdCard() {
        return 0 != (PaymentParamType.ID_CARD & paramTypes);
    }

    public boolean requestNeedsAmount() {
        return 0 != (PaymentParamType.AMOUNT & paramTypes);
    }

    /**
     * True when a user name or password is required, or when amount and code are both required.
     * For example, CODE|AMOUNT (17) gives true, while CODE alone gives false.
     */
    public boolean requestNeedsLogin () {
        return requestNeedsUserName()
                || requestNeedsPassword()
                || (requestNeedsAmount() && requestNeedsCode());
    }

    /**
     * Each required string must be non-null, so an empty string passes. A required amount must lie
     * in the range greater than 0 and at most MAX_RECHARGE_AMOUNT.
     */
    public boolean requestIsValid(PaymentRequest req) {
        return (!requestNeedsCode() || null != req.code)
                && (!requestNeedsUserName() || null != req.user)
                && (!requestNeedsPassword() || null != req.pwd)
                && (!requestNeedsIdCard() || null != req.card)
                && (!requestNeedsAmount() || (0 < req.amount && req.amount <= PaymentProvider.MAX_RECHARGE_AMOUNT));
    }

    /**
     * The ID comes from "reference" (empty if absent), the name defaults to the ID, and the type
     * defaults to INTERNAL. paymentTerminal stays null.
     */
    public PaymentProvider(JSONObject src, Session session) {
        id = src.optString("reference");
        name = src.optString("name", id);

        int newType = src.optInt("type", ProviderType.INTERNAL);
        int newParamTypes = 0;

        JSONArray srcParamTypes = src.optJSONArray("params");

        // The null check lets a missing "params" array leave newParamTypes at 0, which then fails
        // validation.
        for (int i = 0; null != srcParamTypes && i < srcParamTypes.length(); i++) {
            String pt = srcParamTypes.optString(i, "");

            newParamTypes |= PaymentParamType.parse(pt);
        }

        // The provider is kept only if it is INTERNAL, has a non-empty ID, has at least one
        // parameter and has no unknown one. For example, "params" ["code","foo"] gives 1|-1 = -1,
        // so the type becomes UNKNOWN, and a JSON type of 2 (LOCAL) is also rejected.
        boolean result = ((ProviderType.INTERNAL == newType) && 0 < id.length()
                && 0 != newParamTypes
                && PaymentParamType.UNKNOWN != newParamTypes);

        if (!result) {
            newType = ProviderType.UNKNOWN;
        }

        type = newType;
        paramTypes = newParamTypes;
        this.session = session;
    }

    public PaymentProvider(String id,
                           String name,
                           int type,
                           int paramTypes,
                           PaymentTerminal paymentTerminal,
                           Session session) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.paramTypes = paramTypes;
        this.paymentTerminal = paymentTerminal;
        this.session = session;
    }

    public PaymentResponse rechargeCredit(PaymentRequest request)
            throws Exception {
        // Works on a copy so that later changes to the caller's object cannot affect the request
        // that is sent and stored.
        PaymentRequest req = new PaymentRequest(request);

        // A mismatched provider throws, while bad parameters return ERR_BAD_REQUEST with amount 0
        // without contacting the server.
        if (!id.equals(req.provider)) {
            throw new MyqException("Incompatible payment provider ID");
        } else if (!requestIsValid(req)) {
            return new PaymentResponse(PaymentResponse.ERR_BAD_REQUEST,
                    0.0,
                    Language.MSG_WRONG_PAYMENT_PARAMS);
        }

        // Called outside the object lock, so getLastRequest and getLastResponse are not blocked
        // while the server call runs.
        PaymentResponse result = ServerApi.getInstance().rechargeCredit(req);

        SessionManager.getInstance().markGuiSessionForUpdate(true,
                true,
                true,
                true,
                true,
                false,
                false);

        // Sets both fields together so the getters see a matching pair. On success the credit
        // remembers this provider and the GUI session is refreshed.
        synchronized (this) {
            lastRequest = req;
            lastResponse = result;

            if (lastRequestSucceeded()) {
                session.getCredit().setLastPaymentProvider(id);
                SessionManager.getInstance().updateGuiSession();
            }
        }

        return result;
    }

    /**
     * Returns dst so calls can be chained.
     */
    public StringBuffer appendToLog(StringBuffer dst) {
        dst.append("name '").append(name)
                .append("' reference '").append(id)
                .append("' type ").append(ProviderType.toString(type))
                .append(" params ").append(PaymentParamType.toString(paramTypes))
                .append(" user '").append(session.getName())
                .append("'");

        return dst;
    }

    public String toJS (boolean guiSanitized) {
        StringBuffer result = new StringBuffer(128);

        return appendToJS(result, guiSanitized).toString();
    }

    /**
     * Writes type and params as raw integers; the name and ID are sanitized for the GUI when
     * requested.
     */
    public StringBuffer appendToJS(StringBuffer dst, boolean guiSanitized) {
        dst.append("{").append("name:").append(JSONObject.quote(guiSanitized ?
                GuiManager.getInstance().sanitize(name) : name))
                .append(",id:").append(JSONObject.quote(guiSanitized ?
                GuiManager.getInstance().sanitize(id) : id))
                .append(",type:").append(type)
                .append(",params:").append(paramTypes)
                .append("}");

        return dst;
    }
}
