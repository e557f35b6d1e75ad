/*
 * Robolectric tests of the bank API: balance and item reads, transaction state changes, and
 * purchases driven by dialogs. Before each test a user logs in, and BankApi's static balance,
 * restriction and sales switch are reset. Each callback writes a text form of its answer into Got,
 * which the test awaits and compares. Dialogs are answered by pressing a button on the dialog with
 * the given title.
 */
package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;
import static support.ConfirmDialogs.press;

import android.content.DialogInterface;

import com.ralnevan.android.Error;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BankApi;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class BankTest {
  private String userId;

  @Before
  public void logIn() {
    userId = TestHost.login().userId();
    // BankApi's fields are static, so without this reset they would carry over between tests.
    BankApi.balances.put(userId, 0);
    BankApi.restricted.remove(userId);
    BankApi.salesEnabled = true;
  }

  @Test
  public void balanceIsTheUsers() {
    BankApi.balances.put(userId, 250);
    Got got = new Got();
    Account.getBalance(got);
    assertEquals("balance:250", got.await());
  }

  @Test
  public void itemIsReadAndAnEmptyIdRefused() {
    Got got = new Got();
    Inventory.getItem("sword", got);
    // The format is item:id:name:price, so a sword is priced 100.
    assertEquals("item:sword:Sword:100", got.await());
    Got empty = new Got();
    Inventory.getItem("", empty);
    // An empty id answers with error code 400.
    assertEquals("error:400", empty.value);
  }

  @Test
  public void transactionsMoveThroughTheirStates() throws Exception {
    BankApi.balances.put(userId, 100);
    String id = transaction("sword", 1, "authorized");
    assertEquals("ok:" + id + ":authorized", call(cb -> Debit.getTransaction(id, cb)));
    // An open transaction is the pending one. Once it is closed none remain, so the pending query
    // answers 404.
    assertEquals("ok:" + id + ":open", call(cb -> Debit.openTransaction(id, cb)));
    assertEquals("ok:" + id + ":open", call(Debit::getPendingTransactions));
    assertEquals("ok:" + id + ":closed", call(cb -> Debit.closeTransaction(id, cb)));
    assertEquals("error:404", call(Debit::getPendingTransactions));
    String other = transaction("potion", 1, "new");
    assertEquals("ok:" + other + ":canceled", call(cb -> Debit.cancelTransaction(other, cb)));
    // 100 minus one sword at 100 is 0, so the sword was charged and the canceled potion was not.
    assertEquals(0, (int) BankApi.balances.get(userId));
  }

  @Test
  public void purchaseWithDialogsCreatesOrContinuesATransaction() throws Exception {
    BankApi.balances.put(userId, 250);
    Got created = new Got();
    Debit.createTransaction(items("sword", 2), "game-order-1", created);
    press(DialogInterface.BUTTON_POSITIVE, "アイテム購入確認");
    // Two swords at 100 from 250 leave 50. The regex strips the generated id, and the comment
    // follows the state.
    assertEquals("authorized:game-order-1", created.await().replaceFirst("ok:txn-\\d+:", ""));
    assertEquals(50, (int) BankApi.balances.get(userId));

    String id = transaction("potion", 1, "new");
    Got continued = new Got();
    Debit.continueTransaction(id, continued);
    // The negative button ends in onCancel and leaves the transaction in state new.
    press(DialogInterface.BUTTON_NEGATIVE, "アイテム購入確認");
    assertEquals("cancel", continued.await());
    assertEquals("ok:" + id + ":new", call(cb -> Debit.getTransaction(id, cb)));
  }

  @Test
  public void dialogFlowsCheckSalesBalanceAndState() throws Exception {
    BankApi.salesEnabled = false;
    Got stopped = new Got();
    Debit.createTransaction(items("potion", 1), "", stopped);
    // With sales stopped the callback reports 503, and the dialog is then dismissed with its
    // positive button.
    assertEquals("error:503", stopped.await());
    press(DialogInterface.BUTTON_POSITIVE, "販売停止");
    BankApi.salesEnabled = true;

    BankApi.restricted.add(userId);
    Got restricted = new Got();
    Debit.createTransaction(items("potion", 1), "", restricted);
    assertEquals("error:409", restricted.await());
    press(DialogInterface.BUTTON_POSITIVE, "購入制限");
    BankApi.restricted.remove(userId);

    // 199 is one short of two swords at 100, so a different dialog appears and its negative button
    // cancels.
    BankApi.balances.put(userId, 199);
    Got tooLow = new Got();
    Debit.createTransaction(items("sword", 2), "", tooLow);
    press(DialogInterface.BUTTON_NEGATIVE, "購入");
    assertEquals("cancel", tooLow.await());

    // A balance of exactly 30 covers one potion, so confirming authorizes it and leaves 0.
    BankApi.balances.put(userId, 30);
    String id = transaction("potion", 1, "new");
    Got exact = new Got();
    Debit.continueTransaction(id, exact);
    press(DialogInterface.BUTTON_POSITIVE, "アイテム購入確認");
    assertEquals("ok:" + id + ":authorized", exact.await());
    assertEquals(0, (int) BankApi.balances.get(userId));

    Got again = new Got();
    // The transaction is already authorized, so continuing it is refused with 409 and no dialog is
    // pressed.
    Debit.continueTransaction(id, again);
    assertEquals("error:409", again.await());
  }

  private String transaction(String itemId, int quantity, String state) throws Exception {
    JSONArray lines = new JSONArray().put(new JSONObject().put("item", new JSONObject().put("id", itemId)).put("quantity", quantity));
    return BankApi.createTransaction(userId, lines, "", state);
  }

  private static ArrayList<Debit.BillingItem> items(String itemId, int quantity) {
    ItemData item = new ItemData();
    item.setId(itemId);
    Debit.BillingItem billingItem = new Debit.BillingItem();
    billingItem.setItem(item);
    billingItem.setQuantity(quantity);
    ArrayList<Debit.BillingItem> items = new ArrayList<>();
    items.add(billingItem);
    return items;
  }

  /**
   * Runs one request with a fresh Got and returns its awaited answer.
   */
  private static String call(Consumer<Debit.OnProcessTransactionComplete> request) {
    Got got = new Got();
    request.accept(got);
    return got.await();
  }

  /** Records the one answer a bank call gives. */
  static final class Got implements Account.OnGetBalanceComplete, Inventory.OnGetItemComplete,
      Debit.OnProcessTransactionComplete, Debit.OnProcessTransactionWithDialogComplete {
    /**
     * volatile lets await's polling see a value written on another thread.
     */
    volatile String value;

    String await() {
      TestHost.await(() -> value != null);
      return value;
    }

    public void onError(Error error) {
      value = "error:" + error.getCode();
    }

    public void onSuccess(int balance) {
      value = "balance:" + balance;
    }

    public void onSuccess(ItemData item) {
      value = "item:" + item.getId() + ":" + item.getName() + ":" + item.getPrice();
    }

    public void onSuccess(Debit.Transaction transaction) {
      // The comment is appended only when it is non-empty, so most answers read ok:id:state.
      value = "ok:" + transaction.getId() + ":" + transaction.getState()
          + (transaction.getComment().isEmpty() ? "" : ":" + transaction.getComment());
    }

    public void onCancel() {
      value = "cancel";
    }
  }
}
