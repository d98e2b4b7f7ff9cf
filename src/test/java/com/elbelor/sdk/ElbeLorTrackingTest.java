/*
 * Tests for what the SDK sends after a normal start: user info attached to later events, custom
 * events, purchases and error reports. setUp resets, launches and waits for the install event, so
 * each test starts with the start events already on their way. Events tracked through ElbeLor
 * reach the server named with a "u_" prefix, and their fields arrive as flat strings. Error
 * reports go to their own path, /v2/error, as form parameters.
 */
package com.elbelor.sdk;

import static com.elbelor.sdk.ElbeLorRun.awaitEvent;
import static com.elbelor.sdk.ElbeLorRun.awaitRequests;
import static com.elbelor.sdk.ElbeLorRun.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelor.standin.ElbeLorServer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User info, custom events, purchases and error reports, after the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class ElbeLorTrackingTest {
    @Before
    public void setUp() throws Exception {
        ElbeLorRun.reset();
        ElbeLorRun.launch();
        awaitEvent("install");
    }

    @Test
    public void userInfoTravelsWithTheNextEvent() throws Exception {
        ElbeLor.setUserId("hero-7");
        ElbeLor.setUserLevel(12);
        ElbeLor.setUserGender("f");
        ElbeLor.getInstance().trackEvent("stage_clear");
        // User info set through the static setters is attached to the next tracked event under
        // "userInfo_" keys.
        JSONObject event = awaitEvent("u_stage_clear");
        assertEquals("hero-7", event.getString("userInfo_userId"));
        // The integer level 12 arrives in decimal form as "12.0", and the gender "f" arrives
        // upper-cased as "F".
        assertEquals("12.0", event.getString("userInfo_level"));
        assertEquals("F", event.getString("userInfo_gender"));
        // Each new value is announced with a ping; an unchanged value is not.
        int pings = events("ping").size();
        // The same userId is set again, so no new ping may be sent; u_again is awaited first so
        // that any ping would already have arrived before the count.
        ElbeLor.setUserId("hero-7");
        ElbeLor.getInstance().trackEvent("again");
        awaitEvent("u_again");
        assertEquals(pings, events("ping").size());
    }

    @Test
    public void customEventsArriveWithTheirFields() throws Exception {
        // The four-argument form takes category, name, label and a numeric value; the name "open"
        // becomes "u_open", and the value 3 arrives as the string "3".
        ElbeLor.getInstance().trackEvent("shop", "open", "main_menu", 3);
        JSONObject event = awaitEvent("u_open");
        assertEquals("shop", event.getString("eventCategory"));
        assertEquals("main_menu", event.getString("eventLabel"));
        assertEquals("3", event.getString("eventValue"));

        Map<String, String> values = new HashMap<>();
        values.put("stage", "4");
        // A map of values travels as a nested "eventValues" JSON object rather than as flat
        // fields.
        ElbeLor.getInstance().trackEvent("boss", values);
        assertEquals("4", awaitEvent("u_boss").getJSONObject("eventValues").getString("stage"));
    }

    @Test
    public void purchasesArriveWithTheirFieldsAndZeroRevenueIsDropped() throws Exception {
        // A purchase with 0 revenue is not sent at all: only the 1.99 purchase, order GPA.2,
        // arrives.
        ElbeLor.getInstance().trackPurchaseEvent("gems", 0, "USD", "Gem pack", "gem_100", "GPA.1", "promo");
        ElbeLor.getInstance().trackPurchaseEvent("gems", 1.99, "USD", "Gem pack", "gem_100", "GPA.2", "promo");
        JSONObject purchase = awaitEvent("u_gems");
        assertEquals(1.99, purchase.getDouble("revenueAmount"), 0);
        assertEquals("USD", purchase.getString("currency"));
        assertEquals("gem_100", purchase.getString("productId"));
        assertEquals("GPA.2", purchase.getString("orderId"));
        // The trailing "promo" argument does not end up in dspCampaignId, which stays null.
        assertTrue(purchase.isNull("dspCampaignId"));
        assertEquals(1, events("u_gems").size());
    }

    @Test
    public void anErrorReportArrives() throws Exception {
        VPExceptionHandler.report(new IllegalStateException("broken\nstate"));
        ElbeLorServer.Received report = awaitRequests("/v2/error", 1).get(0);
        Map<String, String> params = report.params();
        // The stack trace keeps the exception message, newline included.
        assertTrue(params.get("stackTrace").contains("broken\nstate"));
        assertEquals(UnityPlayerActivity.ELBELOR_CLIENT_ID, params.get("clientId"));
        assertEquals("Android", params.get("sdkCoreType"));
    }
}
