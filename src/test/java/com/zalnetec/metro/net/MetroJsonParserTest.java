/*
 * Checks that each MetroJsonParser parse method returns null when a success answer carries Message
 * as JSON null, the same result a missing Message gives. parseFinanceInfo is also checked with a
 * Message object whose rows field is JSON null. The answers are built as JSONObject, so the JSON
 * null inside them is JSONObject.NULL and not a Java null.
 */
package com.zalnetec.metro.net;

import static org.junit.Assert.assertNull;

import com.zalnetec.metro.entity.FinanceInfo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetroJsonParserTest {

    /** A success answer whose Message (or its rows) is JSON null parses to null, as a missing one does. */
    @Test
    public void aJsonNullMessageGivesNull() throws Exception {
        // The State value is copied exactly as the service spells it for success, so the parsers
        // get as far as reading Message.
        JSONObject answer = new JSONObject("{\"State\":\"Sucess\",\"Message\":null}");
        assertNull(MetroJsonParser.parseKyfwNewsByPage(answer));
        assertNull(MetroJsonParser.parseMyFolderByPage(answer));
        assertNull(MetroJsonParser.parseMyMeetingsByPage(answer));
        assertNull(MetroJsonParser.parseMyBookingMeetingsByPage(answer));
        assertNull(MetroJsonParser.parseMyMeetingDetails(answer));
        assertNull(MetroJsonParser.parseMyBookingMeetingDetails(answer));
        assertNull(MetroJsonParser.parseMeetingSites(answer));
        assertNull(MetroJsonParser.parseBookingMeetingSites(answer));
        assertNull(MetroJsonParser.parseBookingMeetingMembers(answer));
        assertNull(MetroJsonParser.parseFinanceInfo(answer, new ArrayList<FinanceInfo.FinanceInfoNode>()));
        // Here Message itself is present, and only its rows are JSON null.
        assertNull(MetroJsonParser.parseFinanceInfo(new JSONObject("{\"State\":\"Sucess\",\"Message\":{\"rows\":null}}"),
                new ArrayList<FinanceInfo.FinanceInfoNode>()));
    }
}
