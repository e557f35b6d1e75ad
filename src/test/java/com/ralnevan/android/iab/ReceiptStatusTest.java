/*
 * Checks how RalnevanBillingRepository.parseReceiptResponse maps an HTTP response to a status and
 * result code. A 200 response with JSON is mapped by its status field: 0 and 200 give
 * UNDETERMINED, and other values give FAILED with distinct codes. A non-200 code, a null body or a
 * non-JSON body all give FAILED -1008.
 */
package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;

import http.HttpResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiptStatusTest {
  @Test
  public void receiptStatusesMapToResults() {
    assertEquals("UNDETERMINED 102", mapped(200, "{\"status\":0}"));
    assertEquals("UNDETERMINED 301", mapped(200, "{\"status\":200}"));
    assertEquals("FAILED -1009", mapped(200, "{\"status\":100}"));
    assertEquals("FAILED -1010", mapped(200, "{\"status\":103}"));
    assertEquals("FAILED -1013", mapped(200, "{\"status\":7}"));
    // Transport failures: an error status, no body, a body that isn't JSON.
    assertEquals("FAILED -1008", mapped(502, "{\"status\":0}"));
    assertEquals("FAILED -1008", mapped(-1, null));
    assertEquals("FAILED -1008", mapped(200, "<html>"));
  }

  /**
   * Builds a response with the given code and body, and renders the result as "STATUS code" so
   * each case fits in one comparison.
   */
  private static String mapped(int statusCode, String body) {
    HttpResult response = new HttpResult();
    response.statusCode = statusCode;
    response.body = body;
    RalnevanBillingResult result = RalnevanBillingRepository.parseReceiptResponse(response);
    return result.status + " " + result.resultCode;
  }
}
