/*
 * Runs debit purchases as chains of asynchronous JSON-RPC calls and dialogs, and reports the
 * outcome to the listener the caller supplied. DialogPurchaseFlow processes an existing
 * transaction in this order: bank status, bankdebit.get, a check that the transaction is new with
 * one item, a balance check, a confirm dialog, and finally bankdebit.update to the authorized
 * state. BillingStatusHandler creates a transaction instead: bank status, bankinventory.get for
 * the item, the same balance and dialog checks, bankdebit.create, then bankdebit.get of the
 * returned key. Each flow object builds its step listeners once in its constructor, and the steps
 * share state through its public fields, so transactionId (and billingItem when creating) must be
 * set before the first step's result arrives. Failure branches end the chain with onError or
 * onCancel instead of moving on.
 */
package debit;

import android.text.TextUtils;
import android.util.Log;

import network.ApiCallback;
import network.ApiRequester;
import app.web.MessageBuilder;
import app.jp.login.JPConfig;
import app.log.ErrorLogger;
import app.log.ThrowableLogger;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.bank.Debit.BillingItem;
import com.ralnevan.android.bank.Debit.OnProcessTransactionComplete;
import com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete;
import com.ralnevan.android.bank.Debit.Transaction;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.jp.BalanceFactory.BalanceLoader;
import com.ralnevan.android.jp.BalanceFactory.Balance;
import com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.ErrorMap;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.RalnevanRequestHelper;

public final class TransactionFetcher {

	/**
	 * Shared base for the bank-status callbacks of both flows. It passes null to the ApiCallback
	 * constructor and adds the sales-stopped dialog and the enabled check that decides whether a
	 * flow continues.
	 */
	public abstract static class BankCallbackBase extends ApiCallback {
		public BankCallbackBase() {
			super(null);
		}

		/**
		 * Shows a one-button localized dialog with no callback. If the dialog controller throws
		 * SDKException, the failure is only logged, so callers still go on to report their own 503
		 * error.
		 */
		public void showSalesStoppedWarning() {
			String title   = JPConfig.localize("\u8ca9\u58f2\u505c\u6b62");
			String message = JPConfig.localize("\u73fe\u5728\u3053\u306e\u30b2\u30fc\u30e0\u3067\u306f\u30a2\u30a4\u30c6\u30e0\u8ca9\u58f2\u3092\u505c\u6b62\u3057\u3066\u304a\u308a\u307e\u3059");
			String ok      = JPConfig.localize("\u9589\u3058\u308b");

			try {
				ConfirmDialogController.getInstance().showConfirmDialog(title, message, ok, null);
			} catch (SDKException e) {
                Log.e("JPDebit", "Ralnevan is not initialized.", e);
			}
		}

		/**
		 * Returns true only when the response holds an "enabled" entry that reads as boolean true.
		 * A null object, a missing key, or a value getBoolean rejects (the JSONException is
		 * logged) all give false, which callers treat as sales stopped.
		 */
		public boolean isEnabled(JSONObject standardObject) {
			boolean enabled = false;
			if (standardObject == null) return false;

			if (!standardObject.has("enabled")) {
				//no 'enabled' parameter returned.
				return false;
			}

			try {
				enabled = standardObject.getBoolean("enabled");
			} catch (JSONException e) {
				Log.e("JPDebit", "cannot fetch \"enabled\" value as boolean value.", e);
			}
			return enabled;
		}
    }

	// get transaction
	public static class GetTransactionCallback extends ApiCallback {
		/**
		 * Adapts the ApiCallback events of bankdebit.get to this listener. Transport failures
		 * become NETWORK_UNAVAILABLE, API errors are logged with their code and passed through,
		 * and results are parsed with Transaction.createFromJson.
		 */
		public final OnProcessTransactionComplete callback;

		public GetTransactionCallback(OnProcessTransactionComplete callback) {
			super(null);
			this.callback = callback;
		}

		@Override
		public void onFailure(Throwable ex, String logMessage) {
			ThrowableLogger.logThrowable(ex, MessageBuilder.build("getTransaction - request failure due to not connecting to the server: "), "JPDebit");
			callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
		}

		@Override
		public void onResult(JSONObject standardObject) {
			Objects.toString(standardObject);
			callback.onSuccess(Transaction.createFromJson(standardObject));
		}

		@Override
		public void onApiError(Error error, JSONObject errorData) {
			ErrorLogger.logError(error, MessageBuilder.build("getTransaction - request failure: ").append(error.getCode()), "JPDebit");
			callback.onError(error);
		}
	}

	// process transaction
	public static class ProcessTransactionCallback extends ApiCallback {
		/**
		 * Maps a transaction-processing response onto the listener in the same three ways as
		 * GetTransactionCallback, differing only in the log text.
		 */
		public final OnProcessTransactionComplete callback;

		public ProcessTransactionCallback(OnProcessTransactionComplete callback) {
			super(null);
			this.callback = callback;
		}

		@Override
		public void onFailure(Throwable ex, String logMessage) {
			ThrowableLogger.logThrowable(ex, MessageBuilder.build("processTransaction - request failure due to not connecting to the server: "), "JPDebit");
			callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
		}

		@Override
		public void onResult(JSONObject standardObject) {
			Objects.toString(standardObject);
			callback.onSuccess(Transaction.createFromJson(standardObject));
		}

		@Override
		public void onApiError(Error error, JSONObject errorData) {
			ErrorLogger.logError(error, MessageBuilder.build("processTransaction - request failure: ").append(error.getCode()), "JPDebit");
			callback.onError(error);
		}
	}

	// PROCESS existing TRANSACTION with dialog
	public static final class DialogPurchaseFlow {

		/**
		 * Final receiver of the process-existing-transaction flow; every step below reports its
		 * success, error or cancel here.
		 */
		public final OnProcessTransactionWithDialogComplete dialogCallback;
		/**
		 * Id of the existing transaction. It must be set before the bank-status result arrives,
		 * since BankStatusCallback fetches it and ConfirmListener sends it in the update.
		 */
		public String transactionId;
		/**
		 * Filled by TransactionListener from the fetched transaction's only item, and read by the
		 * balance check to compute the total price.
		 */
		public BillingItem billingItem;

		/**
		 * Builds every step listener up front, each with a back-reference to this flow, so the
		 * chain passes state through the flow's fields rather than through callback arguments.
		 */
		public DialogPurchaseFlow(OnProcessTransactionWithDialogComplete callback) {
			dialogCallback         = callback;
			bankStatusCallback     = new BankStatusCallback(this);
			transactionListener    = new TransactionListener(this);
			balanceListener        = new BalanceCheckCallback(this);
			confirmListener        = new ConfirmListener(this);
			dialogListener         = new TransactionBankUiListener(this);
			continueListener       = new ContinueTransactionCallback(this);
		}

		/**
		 * Entry step. An enabled bank status fetches the transaction by transactionId; a disabled
		 * one shows the sales-stopped dialog and reports a 503 error.
		 */
		public final BankStatusCallback bankStatusCallback;
		public static class BankStatusCallback extends BankCallbackBase {
			public final DialogPurchaseFlow flow;

			public BankStatusCallback(DialogPurchaseFlow flow) {
				this.flow = flow;
			}

			@Override
			public void onFailure(Throwable ex, String logMessage) {
				ThrowableLogger.logThrowable(ex, MessageBuilder.build("getBankStatus - request failure due to not connecting to the server: "), "JPDebit");
				flow.dialogCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
			}

			@Override
			public void onResult(JSONObject standardObject) {
				Objects.toString(standardObject);
				// The flag comes from isEnabled, so a missing or unreadable "enabled" entry also
				// stops the purchase here.
				if (isEnabled(standardObject)) {
					TransactionFetcher.getTransaction(flow.transactionId, flow.transactionListener);
				} else {
					showSalesStoppedWarning();
					flow.dialogCallback.onError(new Error(503, "service unavailable"));
				}
			}

			@Override
			public void onApiError(Error error, JSONObject errorData) {
				ErrorLogger.logError(error, MessageBuilder.build("getBankStatus - request failure: ").append(error.getCode()), "JPDebit");
				flow.dialogCallback.onError(error);
			}
		}

		/**
		 * Second step: receives the transaction fetched by getTransaction and validates it before
		 * the balance check.
		 */
		public final TransactionListener transactionListener;
		public static final class TransactionListener implements OnProcessTransactionComplete {
			public final DialogPurchaseFlow flow;

			public TransactionListener(DialogPurchaseFlow flow) {
				this.flow = flow;
			}

			@Override
			public void onSuccess(Transaction response) {
				Objects.toString(response);
				// This flow accepts only transactions in state "new". Any other state ends it with
				// 409, and the message names the state that was found.
				if (!response.getState().equals("new")) {
					flow.dialogCallback.onError(new Error(409, MessageBuilder.build("Transaction State should be \"new\" and was ").append(response.getState()).toString()));
					return;
				}
				// Exactly one item is required: zero items and two or more both fail with 400,
				// which keeps get(0) below in range.
				if (response.getItems().size() != 1) {
					//Transaction with multiple items
					flow.dialogCallback.onError(new Error(400, "Invalid Transaction. only one item can be bought per transaction"));
					return;
				}
				// The item is cast to BillingItem and kept on the flow because the balance
				// callback receives only the balance.
				flow.billingItem = (BillingItem) response.getItems().get(0);

				// The provider is created with this listener and cast to BalanceLoader to request
				// the user's balance; the result goes to balanceListener.
				BalanceFactory.BalanceProvider provider = BalanceFactory.createBalanceProvider(this);
				((BalanceLoader) provider).getBalance(flow.balanceListener);
			}

			@Override
			public void onError(Error error) {
				ErrorLogger.logError(error, MessageBuilder.build("getTransaction - request failure: ").append(error.getCode()), "JPDebit");
				flow.dialogCallback.onError(error);
			}
		}

		/**
		 * Third step: checks the balance state and amount, then asks the user to confirm the
		 * purchase.
		 */
		public final BalanceCheckCallback balanceListener;
		public static class BalanceCheckCallback implements OnGetBalanceComplete {
			public final DialogPurchaseFlow flow;

			public BalanceCheckCallback(DialogPurchaseFlow flow) {
				this.flow = flow;
			}

			@Override
			public void onError(Error error) {
				flow.dialogCallback.onError(error);
			}

			@Override
			public void onSuccess(Balance response) {
				//check user balance state.
				if (!response.state.equals("enabled")) {
					//user's balance is restricted.
					try {
						// Any state other than "enabled" shows a one-button notice and fails with
						// 409. The 409 is reported even when the dialog cannot be shown, so the
						// caller always learns of the restriction.
						String title   = JPConfig.localize("\u8cfc\u5165\u5236\u9650");
						String message = JPConfig.localize("\u8cfc\u5165\u5236\u9650\u306e\u305f\u3081\u8cfc\u5165\u3059\u308b\u4e8b\u304c\u3067\u304d\u307e\u305b\u3093");
						String ok      = JPConfig.localize("\u9589\u3058\u308b");

						ConfirmDialogController.getInstance().showConfirmDialog(title, message, ok, null);
						flow.dialogCallback.onError(new Error(409, "User's balance is restricted"));
					} catch (SDKException e) {
						Log.e("JPDebit", "could not execute showBalanceStateWarning()", e);
						flow.dialogCallback.onError(new Error(409, "User's balance is restricted"));
					}
					return;
				}

				//check user balance is enough.
				BillingItem billingItem = flow.billingItem;
				// Total cost is unit price times quantity. For example, price 120 and quantity 3
				// give 360, and a balance of 300 is below that, so the purchase-page dialog
				// appears instead of the confirmation.
				int totalPrice = billingItem.getItem().getPrice() * billingItem.getQuantity();
				if (response.balance < totalPrice) {
					//not enough balance!
					try {
						// Insufficient funds end in cancel, not error. Closing this dialog cancels
						// through dialogListener; if the user opens the bank UI, dismissing it
						// also cancels via this OnDialogComplete; and a failure to show the dialog
						// cancels directly.
						showPurchasePageDialog(new OnDialogComplete(){
							@Override
							public void onDismiss() {
								flow.dialogCallback.onCancel();
							}
						});
					} catch (SDKException e) {
						Log.e("JPDebit", "could not execute showNotEnoughBalanceWarning()", e);
						flow.dialogCallback.onCancel();
					}
					return;
				}

				try {
					//display confirmation dialog.
					String title    = JPConfig.localize("\u30a2\u30a4\u30c6\u30e0\u8cfc\u5165\u78ba\u8a8d");
					// The same unit name fills both currency slots of the message, after the total
					// and after the current balance.
					String currency = LoginController.getInstance().vcUnitName;
					// Positional arguments: %1$s item name, %2$d quantity, %3$d total price, %4$s
					// unit, %5$d current balance, %6$s unit again.
					String message  = String.format(
							JPConfig.localize("\u300c%1$s\u300d%2$d\u500b\u3092%3$d %4$s\u3067\u8cfc\u5165\u3057\u307e\u3059\u3002\n\u73fe\u5728\u306e\u6b8b\u9ad8\uff1a%5$d %6$s"),
							billingItem.getItem().getName(),
							billingItem.getQuantity(),
							totalPrice,
							currency,
							response.balance,
							currency);
					String ok      = JPConfig.localize("\u8cfc\u5165");
					String cancel  = JPConfig.localize("\u30ad\u30e3\u30f3\u30bb\u30eb");

					// confirmListener handles confirm or cancel from this dialog. If the dialog
					// can't be shown, the flow is cancelled rather than failed.
					ConfirmDialogController.getInstance().showConfirmDialogWithCallback(title, message, ok, cancel, flow.confirmListener);
				} catch (SDKException e) {
					Log.e("JPDebit", "could not show ItemPurchaseConfirmation dialog.", e);
					flow.confirmListener.onCancel();
				}
			}

			/**
			 * Stores dialogComplete on dialogListener before showing the dialog, because that
			 * listener's onConfirm hands it to the bank UI. The message is the virtual currency
			 * name followed by a localized suffix.
			 */
			public void showPurchasePageDialog(OnDialogComplete dialogComplete) throws SDKException {
				String title   = JPConfig.localize("\u8cfc\u5165");
				String message = MessageBuilder.build(LoginController.getInstance().vcName)
						.append(JPConfig.localize("\u304c\u8db3\u308a\u306a\u3044\u305f\u3081\u8cfc\u5165\u3059\u308b\u4e8b\u304c\u3067\u304d\u307e\u305b\u3093"))
						.toString();
				String purchasePage = JPConfig.localize("\u8cfc\u5165\u30da\u30fc\u30b8\u3078");
				String cancel       = JPConfig.localize("\u9589\u3058\u308b");

				flow.dialogListener.dialogComplete = dialogComplete;
				ConfirmDialogController.getInstance().showConfirmDialogWithCallback(title, message, purchasePage, cancel, flow.dialogListener);
			}
		}

		/**
		 * Fourth step: answers the purchase confirmation dialog.
		 */
		public final ConfirmListener confirmListener;
		public static class ConfirmListener implements ConfirmDialogController.ConfirmCallback {
			public final DialogPurchaseFlow flow;

			public ConfirmListener(DialogPurchaseFlow flow) {
				this.flow = flow;
			}

			// purchase confirmed: authorize the transaction
			@Override
			public void onConfirm() {
				// Sends bankdebit.update with {transactionId, transaction: {state: "authorized"}}.
				// A JSON build error maps to BAD_REQUEST and an uninitialized SDK to its
				// not-initialized error; both are reported at once and no request is sent.
				try {
					ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();

					JSONObject spec = new JSONObject();
					spec.put("transactionId", flow.transactionId);

					JSONObject change = new JSONObject();
					change.put("state", "authorized");

					spec.put("transaction", change);

					apiRequester.callJsonRpc("bankdebit.update", spec, flow.continueListener);
				} catch (JSONException e) {
					flow.dialogCallback.onError(new Error(ErrorMap.BAD_REQUEST));
				} catch (SDKException e) {
					flow.dialogCallback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
				}
			}

			// purchase cancelled
			@Override
			public void onCancel() {
				flow.dialogCallback.onCancel();
			}
		}

		/**
		 * Last step: the update response is parsed as the resulting transaction and delivered to
		 * dialogCallback.onSuccess. Network and API errors end the flow as in the other adapters.
		 */
		public final ContinueTransactionCallback continueListener;
		public static class ContinueTransactionCallback extends ApiCallback {
			public final DialogPurchaseFlow flow;

			public ContinueTransactionCallback(DialogPurchaseFlow flow) {
				super(null);
				this.flow = flow;
			}

			@Override
			public void onFailure(Throwable ex, String logMessage) {
				ThrowableLogger.logThrowable(ex, MessageBuilder.build("executeContinueTransaction - request failure due to not connecting to the server: "), "JPDebit");
				flow.dialogCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
			}

			@Override
			public void onResult(JSONObject standardObject) {
				Objects.toString(standardObject);
				flow.dialogCallback.onSuccess(Transaction.createFromJson(standardObject));
			}

			@Override
			public void onApiError(Error error, JSONObject errorData) {
				ErrorLogger.logError(error, MessageBuilder.build("executeContinueTransaction - request failure: ").append(error.getCode()), "JPDebit");
				flow.dialogCallback.onError(error);
			}
		}

		/**
		 * Handles the not-enough-balance dialog. dialogComplete is filled by
		 * showPurchasePageDialog just before that dialog is shown.
		 */
		public final TransactionBankUiListener dialogListener;
		public static class TransactionBankUiListener implements ConfirmDialogController.ConfirmCallback {

			public final DialogPurchaseFlow flow;
			public OnDialogComplete dialogComplete;

			public TransactionBankUiListener(DialogPurchaseFlow flow) {
				this.flow = flow;
			}

			// go to the purchase page
			@Override
			public void onConfirm() {
				// Forwards the stored completion, so dismissing the bank UI cancels the flow.
				Service.showBankUi(dialogComplete);
			}

			// dialog closed
			@Override
			public void onCancel() {
				flow.dialogCallback.onCancel();
			}
		}
	}

	// CREATE TRANSACTION with dialog
	public static final class BillingStatusHandler {

		/**
		 * Final receiver of the create-transaction flow.
		 */
		public final OnProcessTransactionWithDialogComplete dialogCallback;
		/**
		 * CreateConfirmListener sends this as the new transaction's "comment" field. The created
		 * transaction's own key comes back from bankdebit.create.
		 */
		public String transactionId;
		/**
		 * Must hold the item to buy before the bank-status result arrives. ItemLookupCallback then
		 * replaces it with a BillingItem built from the inventory response.
		 */
		public BillingItem billingItem;
		/**
		 * Copy of the requested quantity, taken in lookupItem and carried across the inventory
		 * lookup, because the lookup response yields a new BillingItem.
		 */
		public int quantity;

		/**
		 * Like DialogPurchaseFlow, creates all step listeners once, each with a back-reference to
		 * this handler.
		 */
		public BillingStatusHandler(OnProcessTransactionWithDialogComplete callback) {
			dialogCallback         = callback;
			billingItemHandler     = new BillingItemHandler(this);
			itemLookupCallback     = new ItemLookupCallback(this);
			balanceCheckCallback   = new ItemBalanceCheckCallback(this);
			confirmListener        = new CreateConfirmListener(this);
			bankUiListener         = new BankUiListener(this);
			createTransactionCallback = new CreateTransactionCallback(this);
			transactionResultListener = new TransactionResultListener(this);
		}
	
		/**
		 * Entry step. An enabled bank status triggers lookupItem on billingItem; a disabled one
		 * shows the sales-stopped dialog and reports a 503 error.
		 */
		public final BillingItemHandler billingItemHandler;
		public static class BillingItemHandler extends BankCallbackBase {
			
			public final BillingStatusHandler handler;

			public BillingItemHandler(BillingStatusHandler handler) {
				this.handler = handler;
			}
			
			@Override
			public void onFailure(Throwable ex, String logMessage) {
				ThrowableLogger.logThrowable(ex, MessageBuilder.build("getBankStatus - request failure due to not connecting to the server: "), "JPDebit");
				handler.dialogCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
			}

			@Override
			public void onResult(JSONObject standardObject) {
				Objects.toString(standardObject);
				if (isEnabled(standardObject)) {
					lookupItem(handler.billingItem);
				} else {
					showSalesStoppedWarning();
					handler.dialogCallback.onError(new Error(503, "service unavailable"));
				}
			}

			@Override
			public void onApiError(Error error, JSONObject errorData) {
				ErrorLogger.logError(error, MessageBuilder.build("getBankStatus - request failure: ").append(error.getCode()), "JPDebit");
				handler.dialogCallback.onError(error);
			}

			/**
			 * A null item, null item data, or an empty item id is reported through onApiError
			 * as an invalid argument, so no request is sent.
			 */
			public void lookupItem(BillingItem item) {
				if (item == null) {
					onApiError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
					return;
				}

				if (item.getItem() == null) {
					onApiError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
					return;
				}

				if (TextUtils.isEmpty(item.getItem().getId())) {
					onApiError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
					return;
				}

				// Requests only price, imageUrl and name for the item id. The quantity is saved on
				// the handler first, so ItemLookupCallback can restore it when the response
				// arrives.
				try {
					ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();

					JSONObject spec = new JSONObject();
					spec.put("itemId", item.getItem().getId());

					JSONArray fields = new JSONArray();
					fields.put("price").put("imageUrl").put("name");
					spec.put("fields", fields);

					handler.quantity = item.getQuantity();
					apiRequester.callJsonRpc("bankinventory.get", spec, handler.itemLookupCallback);
				} catch (JSONException e) {
					onApiError(new Error(ErrorMap.BAD_REQUEST), null);
				} catch (SDKException e) {
					onApiError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
				}
			}
		}

		/**
		 * Second step: turns the inventory response into the handler's billingItem and requests
		 * the balance.
		 */
		public final ItemLookupCallback itemLookupCallback;
		public static final class ItemLookupCallback extends ApiCallback {
			public final BillingStatusHandler handler;

			public ItemLookupCallback(BillingStatusHandler handler) {
				super(null);
				this.handler = handler;
			}

			@Override
			public void onFailure(Throwable ex, String logMessage) {
				ThrowableLogger.logThrowable(ex, MessageBuilder.build("getItem - request failure due to not connecting to the server: "), "JPDebit");
				handler.dialogCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
			}

			@Override
			public void onResult(JSONObject standardObject) {
				Objects.toString(standardObject);

				// A fresh BillingItem built from the server data replaces the caller's, so the
				// price checked later is the server's and only the quantity carries over. For
				// example, a request for 2 of an item the server prices at 50 becomes a total of
				// 100.
				BillingItem item = new BillingItem();
				item.setItem(ItemData.createFromJson(standardObject));
				item.setQuantity(handler.quantity);
				handler.billingItem = item;

				// Same balance request pattern as the existing-transaction flow, delivering the
				// result to balanceCheckCallback.
				BalanceFactory.BalanceProvider provider = BalanceFactory.createBalanceProvider(this);
				((BalanceLoader) provider).getBalance(handler.balanceCheckCallback);
			}

			@Override
			public void onApiError(Error error, JSONObject errorData) {
				ErrorLogger.logError(error, MessageBuilder.build("getItem - request failure: ").append(error.getCode()), "JPDebit");
				handler.dialogCallback.onError(error);
			}
		}

		/**
		 * Third step: runs the same checks and dialogs as BalanceCheckCallback, wired to this
		 * handler's confirmListener and bankUiListener.
		 */
		public final ItemBalanceCheckCallback balanceCheckCallback;
		public static class ItemBalanceCheckCallback implements OnGetBalanceComplete {
			public final BillingStatusHandler handler;

			public ItemBalanceCheckCallback(BillingStatusHandler handler) {
				this.handler = handler;
			}

			@Override
			public void onError(Error error) {
				handler.dialogCallback.onError(error);
			}

			@Override
			public void onSuccess(Balance response) {
				//check user balance state.
				if (!response.state.equals("enabled")) {
					//user's balance is restricted.
					try {
						String title   = JPConfig.localize("\u8cfc\u5165\u5236\u9650");
						String message = JPConfig.localize("\u8cfc\u5165\u5236\u9650\u306e\u305f\u3081\u8cfc\u5165\u3059\u308b\u4e8b\u304c\u3067\u304d\u307e\u305b\u3093");
						String ok      = JPConfig.localize("\u9589\u3058\u308b");

						ConfirmDialogController.getInstance().showConfirmDialog(title, message, ok, null);
						handler.dialogCallback.onError(new Error(409, "User's balance is restricted"));
					} catch (SDKException e) {
						Log.e("JPDebit", "could not execute showBalanceStateWarning()", e);
						handler.dialogCallback.onError(new Error(409, "User's balance is restricted"));
					}
					return;
				}

				//check user balance is enough.
				BillingItem billingItem = handler.billingItem;
				// Uses the server-priced billingItem from ItemLookupCallback. With price 50 and
				// quantity 2, a balance of exactly 100 passes, since only a strictly smaller
				// balance is rejected.
				int totalPrice = billingItem.getItem().getPrice() * billingItem.getQuantity();
				if (response.balance < totalPrice) {
					//not enough balance!
					try {
						// Insufficient funds are reported as cancel, not error, whether the user
						// closes this dialog or dismisses the bank UI.
						showPurchasePageDialog(new OnDialogComplete(){
							@Override
							public void onDismiss() {
								handler.dialogCallback.onCancel();
							}
						});
					} catch (SDKException e) {
						Log.e("JPDebit", "could not execute showNotEnoughBalanceWarning()", e);
						handler.dialogCallback.onCancel();
					}
					return;
				}

				try {
					//display confirmation dialog.
					String title    = JPConfig.localize("\u30a2\u30a4\u30c6\u30e0\u8cfc\u5165\u78ba\u8a8d");
					String currency = LoginController.getInstance().vcUnitName;
					String message  = String.format(
							JPConfig.localize("\u300c%1$s\u300d%2$d\u500b\u3092%3$d %4$s\u3067\u8cfc\u5165\u3057\u307e\u3059\u3002\n\u73fe\u5728\u306e\u6b8b\u9ad8\uff1a%5$d %6$s"),
							billingItem.getItem().getName(),
							billingItem.getQuantity(),
							totalPrice,
							currency,
							response.balance,
							currency);
					String ok      = JPConfig.localize("\u8cfc\u5165");
					String cancel  = JPConfig.localize("\u30ad\u30e3\u30f3\u30bb\u30eb");

					ConfirmDialogController.getInstance().showConfirmDialogWithCallback(title, message, ok, cancel, handler.confirmListener);
				} catch (SDKException e) {
					Log.e("JPDebit", "could not show ItemPurchaseConfirmation dialog.", e);
					// If the dialog fails to show, the flow is cancelled through the confirm
					// listener's own cancel path.
					handler.confirmListener.onCancel();
				}
			}

			public void showPurchasePageDialog(OnDialogComplete dialogComplete) throws SDKException {
				String title   = JPConfig.localize("\u8cfc\u5165");
				String message = MessageBuilder.build(LoginController.getInstance().vcName)
						.append(JPConfig.localize("\u304c\u8db3\u308a\u306a\u3044\u305f\u3081\u8cfc\u5165\u3059\u308b\u4e8b\u304c\u3067\u304d\u307e\u305b\u3093"))
						.toString();
				String purchasePage = JPConfig.localize("\u8cfc\u5165\u30da\u30fc\u30b8\u3078");
				String cancel       = JPConfig.localize("\u9589\u3058\u308b");

				// The completion is stored on bankUiListener first because its onConfirm passes it
				// to showBankUi.
				handler.bankUiListener.dialogComplete = dialogComplete;
				ConfirmDialogController.getInstance().showConfirmDialogWithCallback(title, message, purchasePage, cancel, handler.bankUiListener);
			}
		}

		/**
		 * Fourth step: on confirmation, creates the transaction directly in the authorized state.
		 */
		public final CreateConfirmListener confirmListener;
		public static class CreateConfirmListener implements ConfirmDialogController.ConfirmCallback {
			public final BillingStatusHandler handler;

			public CreateConfirmListener(BillingStatusHandler handler) {
				this.handler = handler;
			}

			// purchase confirmed: create an authorized transaction
			@Override
			public void onConfirm() {
				// Sends bankdebit.create with {transaction: {items: [{item: {id}, quantity}],
				// comment: transactionId, state: "authorized"}}, one entry for the single billing
				// item. Building or SDK errors are reported without sending a request.
				try {
					ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();

					JSONObject item = new JSONObject();
					item.put("id", handler.billingItem.getItem().getId());

					JSONObject itemChange = new JSONObject();
					itemChange.put("item", item);
					itemChange.put("quantity", handler.billingItem.getQuantity());

					JSONArray items = new JSONArray();
					items.put(itemChange);

					JSONObject transaction = new JSONObject();
					transaction.put("items", items);
					transaction.put("comment", handler.transactionId);
					transaction.put("state", "authorized");

					JSONObject spec = new JSONObject();
					spec.put("transaction", transaction);

					apiRequester.callJsonRpc("bankdebit.create", spec, handler.createTransactionCallback);
				} catch (JSONException e) {
					handler.dialogCallback.onError(new Error(ErrorMap.BAD_REQUEST));
				} catch (SDKException e) {
					handler.dialogCallback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
				}
			}

			// purchase cancelled
			@Override
			public void onCancel() {
				handler.dialogCallback.onCancel();
			}
		}

		/**
		 * Fifth step: reads the new transaction's key and fetches the full transaction.
		 */
		public final CreateTransactionCallback createTransactionCallback;
		public static class CreateTransactionCallback extends ApiCallback {
			public final BillingStatusHandler handler;

			public CreateTransactionCallback(BillingStatusHandler handler) {
				super(null);
				this.handler = handler;
			}

			@Override
			public void onFailure(Throwable ex, String logMessage) {
				ThrowableLogger.logThrowable(ex, MessageBuilder.build("executeCreateTransaction - request failure due to not connecting to the server: "), "JPDebit");
				handler.dialogCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
			}

			@Override
			public void onResult(JSONObject standardObject) {
				Objects.toString(standardObject);
				String transactionKey = null;
				// The key is the string under "result". A response without that entry fails the
				// flow with SERVER_UNEXPECTED_RESPONSE instead of fetching.
				try {
					transactionKey = standardObject.getString("result");
				} catch (JSONException e) {
					Log.e("JPDebit", MessageBuilder.build("executeCreateTransaction - request failure due to not connecting to the server: ")
							.append(e.getMessage())
							.toString());
					handler.dialogCallback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
					return;
				}

				// getTransaction sends the key as transactionId, and the fetched transaction
				// reaches transactionResultListener.
				TransactionFetcher.getTransaction(transactionKey, handler.transactionResultListener);
			}

			@Override
			public void onApiError(Error error, JSONObject errorData) {
				ErrorLogger.logError(error, MessageBuilder.build("executeCreateTransaction - request failure: ").append(error.getCode()), "JPDebit");
				handler.dialogCallback.onError(error);
			}
		}

		/**
		 * Last step: passes the fetched transaction to onSuccess as is, without the state or item
		 * checks that the existing-transaction flow applies.
		 */
		public final TransactionResultListener transactionResultListener;
		public static class TransactionResultListener implements OnProcessTransactionComplete {
			public final BillingStatusHandler handler;

			public TransactionResultListener(BillingStatusHandler handler) {
				this.handler = handler;
			}

			@Override
			public void onSuccess(Transaction response) {
				Objects.toString(response);
				handler.dialogCallback.onSuccess(response);
			}

			@Override
			public void onError(Error error) {
				ErrorLogger.logError(error, MessageBuilder.build("getTransaction - request failure: ").append(error.getCode()), "JPDebit");
				handler.dialogCallback.onError(error);
			}
		}

		/**
		 * Handles the not-enough-balance dialog the same way as TransactionBankUiListener, with
		 * dialogComplete set by showPurchasePageDialog.
		 */
		public final BankUiListener bankUiListener;
		public static class BankUiListener implements ConfirmDialogController.ConfirmCallback {

			public final BillingStatusHandler handler;
			public OnDialogComplete dialogComplete;

			public BankUiListener(BillingStatusHandler handler) {
				this.handler = handler;
			}

			// go to the purchase page
			@Override
			public void onConfirm() {
				Service.showBankUi(dialogComplete);
			}

			// dialog closed
			@Override
			public void onCancel() {
				handler.dialogCallback.onCancel();
			}
		}

	}

	/**
	 * Fetches one transaction by id via bankdebit.get, sending {transactionId, transaction:
	 * {state: "open"}}, and wraps the listener in a GetTransactionCallback so it receives a parsed
	 * Transaction or an error. Request-building and SDK errors call the listener's onError
	 * synchronously, before this method returns.
	 */
	public static void getTransaction(String transactionId, OnProcessTransactionComplete callback) {
		try {
			ApiRequester request = RalnevanRequestHelper.buildRequest();

			JSONObject spec = new JSONObject();
			spec.put("transactionId", transactionId);

			JSONObject fields = new JSONObject();
			fields.put("state", "open");

			spec.put("transaction", fields);

			request.callJsonRpc("bankdebit.get", spec, new GetTransactionCallback(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
		}
	}
}
