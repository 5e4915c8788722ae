/*
 * Checks two rejections by the ListRequestValidator singleton of a LOCATION "list" request whose
 * depth1 holds an empty items array: one with no status and one whose status is ALL, each expected
 * to give its own error code.
 */
package pcloud.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ListRequestRulesTest {

	@Test
	void locationListWithoutStatusIsRejectedAsMissingParameter() {
		// This request differs from the next test's only by lacking status.
		JSONObject request = new JSONObject().put("view", "LOCATION").put("depth1", new JSONObject().put("items", new JSONArray()));
		assertEquals("-6043E1", ListRequestValidator.getInstance().validateRequest(request, "list"));
	}

	@Test
	void locationListWithUnknownStatusIsRejected() {
		JSONObject request = new JSONObject().put("view", "LOCATION")
				.put("depth1", new JSONObject().put("status", "ALL").put("items", new JSONArray()));
		assertEquals("-6043E3", ListRequestValidator.getInstance().validateRequest(request, "list"));
	}
}
