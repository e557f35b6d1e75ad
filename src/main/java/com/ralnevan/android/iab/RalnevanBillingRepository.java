/*
 * Sends a Google Play purchase receipt to the server for verification and turns the reply into a
 * RalnevanBillingResult, reporting each stage through RemoteLogger. sendReceipt builds a JSON body
 * from the PurchaseInfo and the session, looks up the IAP base URL, posts through
 * postCurrencyPurchase and hands the HttpResult to parseReceiptResponse. The checked exceptions it
 * catches become FAILED results, so callers inspect the returned status and code. The path helpers
 * build relative error and done paths whose prefix depends on whether the platform's market is the
 * Google Android Market.
 */
package com.ralnevan.android.iab;

import app.jp.login.JpServerConfig;
import app.core.PurchaseInfo;
import app.core.RemoteLogger;
import app.web.MessageBuilder;
import app.web.SessionState;

import android.util.Log;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;

import http.HttpClient;
import http.HttpResult;

import java.io.IOException;

import jp.obtarel.android.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanBillingRepository {
    /**
     * Decides in three stages: a null body or any HTTP status other than 200 is a bad response, a
     * body that is not JSON is a bad response, and otherwise the JSON "status" field picks the
     * result. Only 0 and 200 avoid FAILED, and both return UNDETERMINED with a NOT_FINISH code
     * rather than SUCCEED.
     */
    public static RalnevanBillingResult parseReceiptResponse(HttpResult result) {
        // network error
        if (result.body == null || result.statusCode != 200) {
            // Headers are written as key:value lines only for the local error log; a null header
            // map leaves this empty.
            StringBuilder headerSb = new StringBuilder();
            if (result.headers != null) {
                for (String key : result.headers.keySet()) {
                    headerSb.append(key);
                    headerSb.append(":");
                    headerSb.append(result.headers.get(key));
                    headerSb.append("\n");
                }
            }
            Log.e(
                    "RalnevanBillingRepository",
                    MessageBuilder.build("sendPurchaseRequest network error:\n")
                            .append(result.message)
                            .append("\n")
                            .append(headerSb)
                            .toString()
            );
            String strA = result.message;
            RemoteLogger.reportEvent(RemoteLogger.orderId, "05-4:sendIabReceiptFailed", strA);
            return new RalnevanBillingResult(
                    RalnevanBillingResult.Status.FAILED,
                    RalnevanBillingResultCode.ERR_RALNEVAN_BAD_RESPONSE,
                    "Bad response on sendPurchaseRequest()"
            );
        }
        String str = result.body;

        // Parse response string
        JSONObject root;
        try {
            root = new JSONObject(str);
        } catch (JSONException e) {
            Log.e("RalnevanBillingRepository", "Http response is not right json:" + str);
            RemoteLogger.reportEvent(RemoteLogger.orderId, "05-5:sendIabReceiptFailed", str);
            return new RalnevanBillingResult(
                    RalnevanBillingResult.Status.FAILED,
                    RalnevanBillingResultCode.ERR_RALNEVAN_BAD_RESPONSE,
                    "Response json error"
            );
        }
        RalnevanBillingResult billingResult;
        // A missing or non-integer "status" falls back to 500, which matches no case. For example,
        // {"status":"x"} gives 500 and ends in the default branch with ERR_RALNEVAN_UNKNOWN_ERROR.
        int status = root.optInt("status", 500);
        switch (status) {
            case 100:
                // server error
                String strA = String.valueOf(100);
                RemoteLogger.reportEvent(RemoteLogger.orderId, "05-8:sendIabReceiptFailed", strA);
                billingResult = new RalnevanBillingResult(
                        RalnevanBillingResult.Status.FAILED,
                        RalnevanBillingResultCode.ERR_RALNEVAN_SERVER_ERROR,
                        "server error: ralnevan server response statuscode 100"
                );
                break;
            case 103:
                // signature error
                String strB = String.valueOf(103);
                RemoteLogger.reportEvent(RemoteLogger.orderId, "05-9:sendIabReceiptFailed", strB);
                billingResult = new RalnevanBillingResult(
                        RalnevanBillingResult.Status.FAILED,
                        RalnevanBillingResultCode.ERR_RALNEVAN_INVALID_SIGNATURE,
                        "Signature error"
                );
                break;
            case 0:
                // verify purchase OK.
                Log.i("RalnevanBillingRepository", "This purchase data was processed successfully.");
                RemoteLogger.reportStage("05-6:sendIabReceiptSucceed");
                // A first-time verification is not final: the status stays UNDETERMINED, and
                // EX_OK_NOT_FINISH tells the caller to complete it.
                billingResult = new RalnevanBillingResult(
                        RalnevanBillingResult.Status.UNDETERMINED,
                        RalnevanBillingResultCode.EX_OK_NOT_FINISH
                );
                break;
            case 200:
                // 処理済みです。
                Log.i("RalnevanBillingRepository", "This purchase data was already processed.");
                String strA2 = String.valueOf(200);
                RemoteLogger.reportEvent(RemoteLogger.orderId, "05-7:sendAlreadyProcessedIabReceipt", strA2);
                // A repeated receipt is not a failure; it is told apart from the first-time case
                // only by its result code.
                billingResult = new RalnevanBillingResult(
                        RalnevanBillingResult.Status.UNDETERMINED,
                        RalnevanBillingResultCode.EX_ALREADY_PROCESSED_NOT_FINISH
                );
                break;

            default:
                // unknown verify purchase Error
                Log.e("RalnevanBillingRepository", "Unknown purchase api response(" + status + "):" + root);
                // This reuses the strA declared in case 100, because all cases of a switch share
                // one scope; it is assigned here before use, so nothing from that case carries
                // over.
                strA = String.valueOf(status);
                RemoteLogger.reportEvent(RemoteLogger.orderId, "05-10:sendIabReceiptFailed", strA);
                billingResult = new RalnevanBillingResult(
                        RalnevanBillingResult.Status.FAILED,
                        RalnevanBillingResultCode.ERR_RALNEVAN_UNKNOWN_ERROR,
                        "Signature error"
                );
                break;
        }

        return billingResult;
    }

    /**
     * The _vc_ path is used for the Google Android Market and the _coin_ path for every other
     * case, including when no Platform instance exists.
     */
    public static String getDonePath() {
        String path;
        if (isVirtualCurrency()) {
            path = "/_vc_iab_done";
        } else {
            path = "/_coin_iab_done";
        }
        return path;
    }

    /**
     * With no Platform instance this returns false instead of throwing.
     */
    public static boolean isVirtualCurrency() {
        if (Platform.getInstance() == null) {
            return false;
        }
        return Platform.getInstance().marketCode == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
    }

    /**
     * Both branches build the same query and differ only in the _vc_ or _coin_ prefix; the app id
     * is appended last.
     */
    public static String getProcessedErrorPath() {
        if (isVirtualCurrency()) {
            String path = "/_vc_iab_err?Err=1&ErrProcessedCoin=1&app_id=";
            return MessageBuilder.build(path)
                    .append(Platform.getInstance().appId)
                    .toString();
        } else {
            String path = "/_coin_iab_err?Err=1&ErrProcessedCoin=1&app_id=";
            return MessageBuilder.build(path)
                    .append(Platform.getInstance().appId)
                    .toString();
        }
    }

    /**
     * Only the virtual-currency branch appends iab_error_code; the coin branch ignores resultCode.
     * With app id "abc" and resultCode 7 the result is
     * "/_vc_iab_err?Err=1&ErrFailedCoin=1&app_id=abc&iab_error_code=7".
     */
    public static String getFailedErrorPath(int resultCode) {
        if (isVirtualCurrency()) {
            String path = "/_vc_iab_err?Err=1&ErrFailedCoin=1&app_id=";
            return MessageBuilder.build(path)
                    .append(Platform.getInstance().appId)
                    .append("&iab_error_code=")
                    .append(resultCode)
                    .toString();
        } else {
            String path = "/_coin_iab_err?Err=1&ErrFailedCoin=1&app_id=";
            return MessageBuilder.build(path)
                    .append(Platform.getInstance().appId)
                    .toString();
        }
    }

    /**
     * The steps run in order and stop at the first failure, each with its own event: building the
     * body (05-2), finding the URL (05-3), sending the request (05-11). Parsing then reports 05-4
     * to 05-10.
     */
    public static RalnevanBillingResult sendReceipt(PurchaseInfo purchaseInfo) {
        String appId = Platform.getInstance().appId;
        // The session id is what the server receives as user_id.
        String userId = SessionState.instance.sessionId;
        String postBody = null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("method", "google_play_billing_library");
            jsonObj.put("app_id", appId);
            jsonObj.put("user_id", userId);
            jsonObj.put("signed_data", purchaseInfo.originalJson);
            jsonObj.put("signature", purchaseInfo.signature);
            // Only the Google market sends "type"; other markets omit the field.
            if (Platform.isGoogleMarket()) {
                jsonObj.put("type", "4");//virtual currency
            }
            postBody = jsonObj.toString();
        } catch (JSONException e) {
            Log.e("RalnevanBillingRepository", "json serialize error:", e);
        }
        // postBody stays null only if a put above threw JSONException, so that case is reported
        // here and no request is sent.
        if (postBody == null) {
            String strA = "failed to generate http request post body" + purchaseInfo;
            RemoteLogger.reportEvent(RemoteLogger.orderId, "05-2:sendIabReceiptFailed", strA);
            return new RalnevanBillingResult(
                    RalnevanBillingResult.Status.FAILED,
                    RalnevanBillingResultCode.ERR_RALNEVAN_SERVER_VERIFY_RECEIPT
            );
        }
        String requestUrl;
        try {
            // An SDKException from this lookup is treated as the SDK not yet being initialized.
            JpServerConfig config = (JpServerConfig) ServerConfig.getInstance();
            requestUrl = config.iapUrl;
        } catch (SDKException e) {
            Log.e("RalnevanBillingRepository", "SDK is not initialize yet", e);
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Failed to get the currency purchase API");

            RemoteLogger.reportEvent(RemoteLogger.orderId, "05-3:sendIabReceiptFailed", messageBuilder.toString());
            return new RalnevanBillingResult(
                    RalnevanBillingResult.Status.FAILED,
                    RalnevanBillingResultCode.ERR_SDK_NOT_INITIALIZED,
                    "Failed to get the Iab API URL."
            );
        }
        // Post request
        HttpResult response;
        // Only IOException is caught here; a reply with an error HTTP status is not an exception
        // and goes on to parseReceiptResponse, which handles it.
        try {
            response = postCurrencyPurchase(requestUrl, postBody);
        } catch (IOException e) {
            Log.e("RalnevanBillingRepository", "doSendRequest error", e);
            String strC = "Network error on HttpClient.sendRequest";
            RemoteLogger.reportEvent(RemoteLogger.orderId, "05-11:sendIabReceiptFailed", strC);
            return new RalnevanBillingResult(
                    RalnevanBillingResult.Status.FAILED,
                    RalnevanBillingResultCode.ERR_RALNEVAN_BAD_RESPONSE,
                    "Network error on HttpClient.sendRequest"
            );
        }
        // Parse Response
        return parseReceiptResponse(response);
    }

    /**
     * The request path is set on the request separately from the base URL, and the result of
     * executeSync is returned unchanged, so the caller does the parsing.
     */
    public static HttpResult postCurrencyPurchase(String url, String body) throws IOException {
        HttpClient httpClient = new HttpClient();
        // set base url
        if (url == null) {
            url = "";
        }
        httpClient.baseUrl = url;
        //set connection and read timeout
        httpClient.connectTimeout = 10000;
        httpClient.readTimeout = 10000;
        HttpRequest request = new HttpRequest();
        request.setPath("/_api_currency_purchase");
        request.setMethod("POST");
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        request.setBody(body);
        return httpClient.executeSync(request);
    }
}
