/*
 * Holds a billing item's configuration, read from and written back to JSON strings, plus nested
 * classes that do the same for the detail data of individual payment channels. Every type follows
 * one pattern: a constructor parses a JSON string with org.json and reads known keys with
 * optString, optInt or optBoolean, so absent keys fall back to empty strings or field defaults,
 * and toJSONString builds a fresh JSONObject from the fields. Several nested classes store values
 * under JSON keys whose names differ from their fields, such as userNo under platformId or
 * accountSeq. The nested classes are inner, non-static classes, so creating one needs an existing
 * ItemInformation instance, though none of them reads the outer object's fields. Nothing is shared
 * between instances, and every setter overwrites its field without validation.
 */
package net.zalvovan.m.billing.raven.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief configuration for midlet deligate billing
 */

public class ItemInformation {
    /**
     * The string fields start as empty strings rather than null, so a default-built object, or one
     * parsed from JSON that lacks these keys, still serializes each key with an empty value.
     */
    private String applicationId =  "";
    private String productId = "";
    private String itemId = "";
    private String kindType = "";
    private String groupId = "";
    /**
     * -1 stands for no level. It is kept when the JSON has no subscriptionGroupId, and optInt also
     * falls back to it when subscriptionGroupLevel is absent or cannot be read as a number.
     */
    private int groupLevel = -1;
    
    /**
     * Leaves every field at its initializer, which toJSONString then writes out as four empty
     * strings, an empty group id and a level of -1.
     */
    public ItemInformation(){
        
    }
    
    /**
     * Malformed text makes the JSONObject constructor throw JSONException before any field is
     * touched. Each has() guard below keeps the initializer when its key is absent, so a partial
     * object such as {"itemId":"a"} sets only itemId and leaves the other strings empty.
     */
    public ItemInformation(String itemInformation) throws JSONException {
        JSONObject config = new JSONObject(itemInformation);
        
        if(config.has("applicationId")){
            this.setApplicationId(config.optString("applicationId"));
        }
        if(config.has("productId")){
            this.setProductId(config.optString("productId"));
        }
        if(config.has("itemId")){
            this.setItemId(config.optString("itemId"));
        }
        if(config.has("kindType")){
            this.setKindType(config.optString("kindType"));
        }
		// for subscription group
        if(config.has("subscriptionGroupId")){
            // Id and level are read together, and only when subscriptionGroupId is present. With
            // {"subscriptionGroupId":"g1"} and no level key, groupLevel becomes -1 through
            // optInt's default. A subscriptionGroupLevel key without subscriptionGroupId is
            // ignored, so the level stays at -1.
            this.groupId = config.optString("subscriptionGroupId", "");
            this.groupLevel = config.optInt("subscriptionGroupLevel", -1);
        }
    }
    
    /**
     * @return convert json string
     * @throws JSONException
     * @see org.json.JSONObject
     */
    public String toJSONString() throws JSONException{
        // All six keys are written unconditionally, defaults included, so parsing the result with
        // the String constructor restores the same values. For example, an object with only itemId
        // set to "a" yields subscriptionGroupId "" and subscriptionGroupLevel -1, which read back
        // as "" and -1.
        JSONObject result = new JSONObject();
        result.put("applicationId", this.applicationId);
        result.put("productId", this.productId);
        result.put("itemId", this.itemId);
        result.put("kindType", this.kindType);
		// for subscription group
        result.put("subscriptionGroupId", this.groupId);
        // The level goes out as a JSON number, not a string, which is the form optInt expects when
        // the constructor reads it back.
        result.put("subscriptionGroupLevel", this.groupLevel);
        // Key order in the returned text follows JSONObject's own ordering, not the order of the
        // put calls above, so consumers must look values up by key.
        return result.toString();
    }
    
    /**
     * @return Application identification for local GUP
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * @param Application identification for local GUP
     */
    public void setApplicationId(String applicationId) {
        // Stored as given; toJSONString writes this value under the applicationId key.
        this.applicationId = applicationId;
    }

    /**
     * @return identification value of Billing account
     */
    public String getProductId() {
        return productId;
    }
    
    /**
     * @param identification value of Billing account
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }
    
    /**
     * @return type of product
     */
    public String getKindType() {
        return kindType;
    }
    
    /**
     * @param type of product
     */
    public void setKindType(String kindType) {
        this.kindType = kindType;
    }
    
    /**
     * @return unique identification for product
     */
    public String getItemId() {
        return itemId;
    }
    
    /**
     * @param unique identification for product
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
    
    /**
     * @return unique identification for subscription group
     */
	public String getGroupId() {
		return groupId;
	}

    /**
     * @param unique identification for subscription group
     */
	public void setGroupId(String groupId) {
		// Setting this alone does not change groupLevel; the two are coupled only when parsed from
		// JSON.
		this.groupId = groupId;
	}
	
    /**
     * @return level of subscription
     */
	public int getGroupLevel() {
		return groupLevel;
	}

    /**
     * @param level of subscription
     */
	public void setGroupLevel(int groupLevel) {
		// Any int is accepted, including negatives other than -1; toJSONString writes it
		// unchanged.
		this.groupLevel = groupLevel;
	}

    /**
     * @brief configuration about Kakao market
     * This class is used to build kakao market type information
     */
    public class KakaoMarket{
        /**
         * userNo and applicationKey start empty while productId and accessToken start null, but
         * the constructor assigns all four through optString, so after construction none of them
         * is null unless a setter stores null.
         */
        private String userNo = "";
        private String applicationKey = "";
        private String productId;
        private String accessToken;
        
        /**
         * Every key is optional: optString returns an empty string for an absent key, so {} builds
         * an object with four empty fields. userNo is read from platformId. As an inner class, it
         * is created through an outer instance, as in info.new KakaoMarket(json).
         */
        public KakaoMarket(String kakaoDetailData) throws JSONException{
            JSONObject config = new JSONObject(kakaoDetailData);
            
            this.userNo = config.optString("platformId");
            this.applicationKey = config.optString("applicationKey");
            this.productId = config.optString("productId");
            this.accessToken = config.optString("accessToken");
        }
        
        /**
         * Writes the same four keys the constructor reads, with userNo going back under
         * platformId, so this output parses back into equal field values.
         */
        public String toJSONString() throws JSONException{
            JSONObject kakaoDetailData = new JSONObject();
            kakaoDetailData.put("platformId", this.userNo);
            kakaoDetailData.put("applicationKey", this.applicationKey);
            kakaoDetailData.put("productId", this.productId);
            kakaoDetailData.put("accessToken", this.accessToken);
            
            return kakaoDetailData.toString();
        }
        
        /**
         * @return unique identification value for in-app billing
         */
        public String getUserNo() {
            // This is the value the JSON carries under the platformId key, not under a userNo key.
            return userNo;
        }
        
        /**
         * @param unique identification value for in-app billing
         */
        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }
        
        /**
         * @return Application identification for in-app billing
         */
        public String getApplicationKey() {
            return applicationKey;
        }
        
        /**
         * @param Application identification for in-app billing
         */
        public void setApplicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
        }
        
        /**
         * @return identification value of Billing account
         */
        public String getProductId() {
            return productId;
        }
        
        /**
         * @param identification value of Billing account
         */
        public void setProductId(String productId) {
            this.productId = productId;
        }
        
        /**
         * @return access token
         */
        public String getAccessToken() {
            return accessToken;
        }
        
        /**
         * @param access token
         */
        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }
    
    /**
     * @brief configuration about MOLPoint
     * This class is used to build MOLPoint Wallet type information
     */
    public class MOLWallet{
        private String userNo;
        /**
         * The "0" initializer is replaced in every construction, because amount is read without a
         * has() guard; JSON without an amount key leaves it as an empty string, not "0".
         */
        private String amount = "0";
        /**
         * Unlike amount, this initializer survives construction when the JSON has no currencyCode
         * key.
         */
        private String currencyCode = "TWD";
        private String productId;
        private String accessToken;
        
        /**
         * userNo comes from the accountSeq key. optString turns a numeric amount such as 150 into
         * the string "150"; no numeric parsing or range check is done.
         */
        public MOLWallet(String walletDetailData) throws JSONException{
            JSONObject config = new JSONObject(walletDetailData);
            
            this.userNo = config.optString("accountSeq");
            this.amount = config.optString("amount");
            this.productId = config.optString("productId");
            this.accessToken = config.optString("accessToken");

            // The guard keeps the default code when the key is missing; an explicit empty string
            // in the JSON still replaces it with "".
            if(config.has("currencyCode")){
                this.currencyCode = config.optString("currencyCode");
            }
        }
        
        /**
         * All five fields are written, currencyCode included, so a wallet parsed without
         * currencyCode serializes with the default code spelled out explicitly.
         */
        public String toJSONString() throws JSONException{
            JSONObject walletDetailData = new JSONObject();
            walletDetailData.put("accountSeq", userNo);
            walletDetailData.put("amount", amount);
            walletDetailData.put("currencyCode", currencyCode);
            walletDetailData.put("productId", productId);
            walletDetailData.put("accessToken", accessToken);
            
            return walletDetailData.toString();
        }
        
        public String getUserNo() {
            // Holds the value read from and written to the accountSeq key.
            return userNo;
        }
        
        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }
        
        /**
         * @return payment
         */
        public String getAmount() {
            // Returned as the raw string it was read as; callers needing a number must parse it
            // themselves.
            return amount;
        }
        
        /**
         * @param payment value
         */
        public void setAmount(String amount) {
            this.amount = amount;
        }
        
        /**
         * @return payment code value
         */
        public String getCurrencyCode() {
            return currencyCode;
        }
        
        /**
         * @param payment code value
         */
        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }
    
    /**
     * @brief configuration about Tmoney IAP
     * This class is used to build TMoney type information
     */
    public class TMoney{
        private String userNo;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        /**
         * A fixed code returned by getMethod. It has no setter and is neither read from nor
         * written to JSON, so every instance reports the same value.
         */
        private String method = "TRMN";
        private String amount;
        private String productId;
        /**
         * Defaults to true and is replaced only when the JSON carries an isLandscape key.
         */
        private boolean isLandscape = true;
        
        /**
         * Reads six string keys with optString, taking userNo from accountSeq, then the optional
         * isLandscape. A present isLandscape that optBoolean cannot read as a boolean gives false
         * rather than keeping the true default.
         */
        public TMoney(String tmoneyData) throws JSONException{
            JSONObject config = new JSONObject(tmoneyData);
            
            this.succUrl = config.optString("succUrl");
            this.errorUrl = config.optString("errorUrl");
            this.baseUrl = config.optString("baseUrl");
            this.amount = config.optString("amount");
            this.productId = config.optString("productId");
            this.userNo = config.optString("accountSeq");
            
            if(config.has("isLandscape")){
                this.isLandscape = config.optBoolean("isLandscape");
            }
        }
        
        /**
         * Only amount, productId and accountSeq are written. The three URLs, the method code and
         * the orientation are left out, so parsing this output back gives empty URLs and
         * isLandscape true whatever the source object held.
         */
        public String toJSONString() throws JSONException{
            JSONObject tmoneyData = new JSONObject();
            tmoneyData.put("amount", amount);
            tmoneyData.put("productId", productId);
            tmoneyData.put("accountSeq", userNo);

            return tmoneyData.toString();
        }
        
        public String getUserNo() {
            return userNo;
        }
        
        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }
        
        public String getSuccUrl() {
            return succUrl;
        }
        
        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }
        
        public String getErrorUrl() {
            return errorUrl;
        }
        
        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }
        
        public String getBaseUrl() {
            // The this. qualifier makes no difference here; there is no local variable to shadow
            // the field.
            return this.baseUrl;
        }
        
        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
        
        public String getAmount() {
            return amount;
        }
        
        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getMethod() {
            // Always returns the initializer value, since nothing in this class assigns method
            // after construction.
            return method;
        }
        
        public boolean isLandscape() {
            return isLandscape;
        }
        
        public void setLandscape(boolean isLandscape) {
            // Changes only the in-memory flag; toJSONString does not carry it, so it is lost in a
            // JSON round trip.
            this.isLandscape = isLandscape;
        }
    }
    
    /**
     * @brief configuration about OTCall IAP
     * This class is used to build OTcall type information
     */
    public class OTCall{
        /**
         * Same field layout and defaults as TMoney; only the fixed method code below differs.
         */
        private String userNo;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        /**
         * A fixed code with no setter, exposed through getMethod and never placed in JSON.
         */
        private String method = "12CL";
        private String amount;
        private String productId;
        private boolean isLandscape = true;
        
        /**
         * Parsing matches TMoney key for key: userNo comes from accountSeq, the other strings
         * default to empty through optString, and isLandscape changes only when its key is
         * present.
         */
        public OTCall(String otcallData) throws JSONException{
            JSONObject config = new JSONObject(otcallData);
            
            this.succUrl = config.optString("succUrl");
            this.errorUrl = config.optString("errorUrl");
            this.baseUrl = config.optString("baseUrl");
            this.amount = config.optString("amount");
            this.productId = config.optString("productId");
            this.userNo = config.optString("accountSeq");
            
            if(config.has("isLandscape")){
                this.isLandscape = config.optBoolean("isLandscape");
            }
        }
        
        /**
         * As in TMoney, only the amount, productId and accountSeq keys are written, so the URLs
         * and orientation do not survive a round trip through this string.
         */
        public String toJSONString() throws JSONException{
            JSONObject otcallData = new JSONObject();
            otcallData.put("amount", amount);
            otcallData.put("productId", productId);
            // userNo goes back out under accountSeq, the same key the constructor reads it from.
            otcallData.put("accountSeq", userNo);

            return otcallData.toString();
        }
        
        public String getUserNo() {
            return userNo;
        }
        
        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }
        
        public String getSuccUrl() {
            return succUrl;
        }
        
        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }
        
        public String getErrorUrl() {
            return errorUrl;
        }
        
        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }
        
        public String getBaseUrl() {
            return this.baseUrl;
        }
        
        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
        
        public String getAmount() {
            return amount;
        }
        
        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getMethod() {
            return method;
        }
        
        public boolean isLandscape() {
            return isLandscape;
        }
        
        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }
    
    /**
     * @brief configuration about FET IAP
     * This class is used to build FET type information
     */
    public class FET{
        /**
         * This class holds no user or amount field and no method code, unlike the two classes
         * above; it adds initUrl and accessToken instead.
         */
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String initUrl;
        private String productId;
        private String accessToken;
        private boolean isLandscape = true;
        
        /**
         * Each of the six strings defaults to empty when its key is missing. isLandscape keeps its
         * true default unless the key is present.
         */
        public FET(String fetData) throws JSONException{
            JSONObject config = new JSONObject(fetData);
            
            this.succUrl = config.optString("succUrl");
            this.errorUrl = config.optString("errorUrl");
            this.baseUrl = config.optString("baseUrl");
            this.initUrl = config.optString("initUrl");
            this.productId = config.optString("productId");
            this.accessToken = config.optString("accessToken");
            
            if(config.has("isLandscape")){
                this.isLandscape = config.optBoolean("isLandscape");
            }
        }
        
        /**
         * Writes every field, orientation included, so this output parses back into the same
         * values, including an isLandscape of false.
         */
        public String toJSONString() throws JSONException{
            JSONObject fetData = new JSONObject();
            fetData.put("succUrl", succUrl);
            fetData.put("errorUrl", errorUrl);
            fetData.put("baseUrl", baseUrl);
            fetData.put("initUrl", initUrl);
            fetData.put("productId", productId);
            fetData.put("accessToken", accessToken);
            fetData.put("isLandscape", isLandscape);

            return fetData.toString();
        }
        
        public String getSuccUrl() {
            return succUrl;
        }
        
        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }
        
        public String getErrorUrl() {
            return errorUrl;
        }
        
        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }
        
        public String getBaseUrl() {
            return this.baseUrl;
        }
        
        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
        
        public String getInitUrl() {
            // Holds the value read from and written to the initUrl key.
            return this.initUrl;
        }
        
        public void setInitUrl(String initUrl) {
            this.initUrl = initUrl;
        }
        
        public String getProductId() {
            return productId;
        }
        
        public void setProductId(String productId) {
            this.productId = productId;
        }
        
        public String getAccessToken() {
            return accessToken;
        }
        
        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
        
        public boolean isLandscape() {
            return isLandscape;
        }
        
        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }
    
    /**
     * @brief configuration about TrueMoney
     * This class is used to build TrueMoney type information
     */
    public class True{
        /**
         * userId is stored under a key of the same name here, not mapped to accountSeq or
         * platformId as in the other classes.
         */
        private String userId;
        private String notifyUrl;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String amount;
        private String productId;
        private String accessToken;
        /**
         * Defaults to false, unlike TMoney, OTCall, FET and Cayenne, so JSON without an
         * isLandscape key yields false for this class.
         */
        private boolean isLandscape = false;
        
        /**
         * Reads eight string keys through optString, so each absent key becomes an empty string,
         * and then the optional isLandscape flag.
         */
        public True(String trueData) throws JSONException{
            JSONObject config = new JSONObject(trueData);
            
            this.notifyUrl = config.optString("notifyUrl");
            this.succUrl = config.optString("succUrl");
            this.errorUrl = config.optString("errorUrl");
            this.baseUrl = config.optString("baseUrl");
            this.userId = config.optString("userId");
            this.amount = config.optString("amount");
            this.productId = config.optString("productId");
            this.accessToken = config.optString("accessToken");
            
            if(config.has("isLandscape")){
                this.isLandscape = config.optBoolean("isLandscape");
            }
        }
        
        /**
         * Writes all nine fields under the same names the constructor reads, so a parse of this
         * output reproduces the object, including isLandscape false by default.
         */
        public String toJSONString() throws JSONException{
            JSONObject trueData = new JSONObject();
            trueData.put("notifyUrl", notifyUrl);
            trueData.put("succUrl", succUrl);
            trueData.put("errorUrl", errorUrl);
            trueData.put("baseUrl", baseUrl);
            trueData.put("userId", userId);
            trueData.put("amount", amount);
            trueData.put("productId", productId);
            trueData.put("accessToken", accessToken);
            trueData.put("isLandscape", isLandscape);

            return trueData.toString();
        }
        
        public String getNotifyUrl() {
            return notifyUrl;
        }
        
        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }
        
        public String getSuccUrl() {
            return succUrl;
        }
        
        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }
        
        public String getErrorUrl() {
            return errorUrl;
        }
        
        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }
        
        public String getBaseUrl() {
            return this.baseUrl;
        }
        
        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
        
        public String getUserId() {
            // Holds the value read from and written to the userId key.
            return userId;
        }
        
        public void setUserId(String userId) {
            this.userId = userId;
        }
        
        public String getAmount() {
            return amount;
        }
        
        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public boolean isLandscape() {
            return isLandscape;
        }
        
        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }
    
    /**
     * @brief configuration about Cayenne
     * This class is used to build Cayenne type information
     */
    public class Cayenne{
        /**
         * Same shape as the class above but without userId, and its orientation default is true
         * rather than false.
         */
        private String notifyUrl;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String amount;
        private String productId;
        private String accessToken;
        private boolean isLandscape = true;
        
        /**
         * Missing string keys become empty strings through optString. isLandscape is replaced only
         * if the key exists, so {} gives true.
         */
        public Cayenne(String cayenneData) throws JSONException{
            JSONObject config = new JSONObject(cayenneData);
            
            this.notifyUrl = config.optString("notifyUrl");
            this.succUrl = config.optString("succUrl");
            this.errorUrl = config.optString("errorUrl");
            this.baseUrl = config.optString("baseUrl");
            this.amount = config.optString("amount");
            this.productId = config.optString("productId");
            this.accessToken = config.optString("accessToken");
            
            if(config.has("isLandscape")){
                this.isLandscape = config.optBoolean("isLandscape");
            }
        }
        
        /**
         * Writes all eight fields, so the result parses back into an equal object with no fields
         * falling back to defaults.
         */
        public String toJSONString() throws JSONException{
            JSONObject cayenneData = new JSONObject();
            cayenneData.put("notifyUrl", notifyUrl);
            cayenneData.put("succUrl", succUrl);
            cayenneData.put("errorUrl", errorUrl);
            cayenneData.put("baseUrl", baseUrl);
            cayenneData.put("amount", amount);
            cayenneData.put("productId", productId);
            cayenneData.put("accessToken", accessToken);
            cayenneData.put("isLandscape", isLandscape);

            return cayenneData.toString();
        }
        
        public String getNotifyUrl() {
            return notifyUrl;
        }
        
        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }
        
        public String getSuccUrl() {
            return succUrl;
        }
        
        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }
        
        public String getErrorUrl() {
            return errorUrl;
        }
        
        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }
        
        public String getBaseUrl() {
            return this.baseUrl;
        }
        
        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
        
        public String getAmount() {
            return amount;
        }
        
        public void setAmount(String amount) {
            this.amount = amount;
        }
        
        public String getProductId() {
            return productId;
        }
        
        public void setProductId(String productId) {
            this.productId = productId;
        }
        
        public String getAccessToken() {
            return accessToken;
        }
        
        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
        
        public boolean isLandscape() {
            return isLandscape;
        }
        
        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }
    
    /**
     * @brief configuration about NMPay
     * This class is used to build NMPay type information
     */
    public class NMPay{
        /**
         * Each of channelSiteCode, channelSiteId and locale is reachable under two JSON key names
         * and two getter/setter pairs, all backed by the single field shown here.
         */
        private String accountSeq;
        private String productId;
        private String channelSiteCode;
        private String channelSiteId;
        private String locale;
        private boolean isLandscape = false;
        /**
         * Both flags default to false and change only when their keys appear in the JSON.
         */
        private boolean isFlashback = false;
        
        /**
         * accountSeq and productId are read directly. The three aliased fields below each prefer
         * one key and fall back to the other; if neither key exists, optString leaves the field
         * empty.
         */
        public NMPay(String nmPayData) throws JSONException{
            JSONObject config = new JSONObject(nmPayData);
            
            this.accountSeq = config.optString("accountSeq");
            this.productId = config.optString("productId");
            // platformCode wins over channelSiteCode: {"platformCode":"A","channelSiteCode":"B"}
            // sets the field to "A", and channelSiteCode is read only when platformCode is absent.
            if(config.has("platformCode")){
                this.channelSiteCode = config.optString("platformCode");
            } else {
                this.channelSiteCode = config.optString("channelSiteCode");
            }
            if(config.has("platformId")){
                this.channelSiteId = config.optString("platformId");
            } else {
                // The fallback key is spelled channelSiteID with a capital ID, the same spelling
                // toJSONString writes, so a round trip through that key keeps the value.
                this.channelSiteId = config.optString("channelSiteID");
            }
            // CountryCD takes precedence; locale is consulted only when CountryCD is missing.
            if(config.has("CountryCD")){
                this.locale = config.optString("CountryCD");
            } else {
                this.locale = config.optString("locale");
            }
            
            // A present key whose value optBoolean cannot read as a boolean sets the flag to
            // false.
            if(config.has("isLandscape")){
                this.isLandscape = config.optBoolean("isLandscape");
            }
            
            if(config.has("isFlashback")){
                this.isFlashback = config.optBoolean("isFlashback");
            }
        }

        /**
         * Both key names of each aliased pair are written with the same value, so the output
         * parses back identically whichever key the constructor prefers. A code of "A" appears as
         * both platformCode and channelSiteCode.
         */
        public String toJSONString() throws JSONException {
            JSONObject nmPayData = new JSONObject();
            nmPayData.put("accountSeq", this.accountSeq);
            nmPayData.put("productId", this.productId);
            nmPayData.put("platformCode", this.channelSiteCode);
            nmPayData.put("platformId", this.channelSiteId);
            nmPayData.put("channelSiteCode", this.channelSiteCode);
            nmPayData.put("channelSiteID", this.channelSiteId);
            nmPayData.put("CountryCD", this.locale);
            nmPayData.put("locale", this.locale);

            // The flags go out as JSON booleans, which optBoolean reads back directly.
            nmPayData.put("isLandscape", this.isLandscape);
            nmPayData.put("isFlashback", this.isFlashback);
            
            return nmPayData.toString();
        }
        
        public String getAccountSeq() {
            return accountSeq;
        }
        
        public void setAccountSeq(String accountSeq) {
            this.accountSeq = accountSeq;
        }
        
        public String getProductId() {
            return productId;
        }
        
        public void setProductId(String productId) {
            this.productId = productId;
        }
        
        public String getChannelSiteCode() {
            return channelSiteCode;
        }
        
        public void setChannelSiteCode(String channelSiteCode) {
            this.channelSiteCode = channelSiteCode;
        }
        
        /**
         * Reads the same field as getChannelSiteCode, so the two always return equal values.
         */
        public String getPlatformCode() {
            return channelSiteCode;
        }
        
        /**
         * Overwrites the same field as setChannelSiteCode; whichever setter runs last wins.
         */
        public void setPlatformCode(String channelSiteCode) {
            this.channelSiteCode = channelSiteCode;
        }
        
        public String getChannelSiteId() {
            return channelSiteId;
        }
        
        public void setChannelSiteId(String channelSiteId) {
            this.channelSiteId = channelSiteId;
        }
        
        /**
         * Shares its field with getChannelSiteId, the value written under both platformId and
         * channelSiteID.
         */
        public String getPlatformId() {
            return channelSiteId;
        }
        
        public void setPlatformId(String channelSiteId) {
            this.channelSiteId = channelSiteId;
        }
        
        public String getLocale() {
            return locale;
        }
        
        public void setLocale(String locale) {
            this.locale = locale;
        }
        
        /**
         * Despite taking no argument, this overload returns locale, the same value getLocale
         * gives.
         */
        public String setCountryCode() {
            return locale;
        }
        
        /**
         * Writes the same field as setLocale, which toJSONString emits under both CountryCD and
         * locale.
         */
        public void setCountryCode(String locale) {
            this.locale = locale;
        }
        
        public boolean isLandscape() {
            return isLandscape;
        }
        
        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
        
        public boolean isFlashback() {
            return isFlashback;
        }
        
        public void setFlashback(boolean isFlashback) {
            // Stored only in memory until toJSONString writes it under isFlashback.
            this.isFlashback = isFlashback;
        }
    }
}
