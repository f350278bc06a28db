/*
 * Keys and fragment ids for the meeting screens; the site list switches to MEETING_MEMBERS and
 * MEETING_CONTENT from its buttons.
 */
package com.zalnetec.metro.meetings;

public class MeetingConstants {

    public static final String TARGET_FRAGMENT = "target_fragment";
    public static final int INVALID_FRAG = -1;
    public static final int MEETING_CONTENT = 1;
    public static final int MEETING_SITE_LIST = 2;
    public static final int MEETING_MEMBERS = 3;

    public static final String RESULT_CODE = "resultCode";
}
