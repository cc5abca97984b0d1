/*
 * How Notices stacks, styles and numbers the message notices.
 */
package ru.mimerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    final Phone phone = new Phone();

    private Notification message(String tag, String kind, String text) {
        // Phone.bundle puts every value as a string.
        Notices.message(phone.app, Phone.bundle("tag", tag, "kind", kind, "text", text));
        return phone.notice(Notices.idOf(tag));
    }

    private static CharSequence[] lines(Notification notice) {
        return notice.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void aTagStacksItsLastSixLinesAndStylesThemByCount() {
        // A tag with a single message is expected to use big text, with no inbox lines.
        Notification one = message("a", "msg", "1");
        assertEquals("1", one.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(lines(one));

        // Six more messages make seven for the tag. Only the last six are kept, so "1" drops out
        // and number is 6.
        for (int i = 2; i <= 7; i++) message("a", "msg", String.valueOf(i));
        Notification seven = phone.notice(Notices.idOf("a"));
        assertArrayEquals(new CharSequence[] {"2", "3", "4", "5", "6", "7"}, lines(seven));
        assertEquals(6, seven.number);
    }

    @Test
    public void otherKindsReplaceTheirNoticeWithoutStacking() {
        // A "missed" notice under the same tag is replaced by the next one, not stacked.
        message("b", "missed", "первый");
        Notification latest = message("b", "missed", "второй");

        assertNull(lines(latest));
        assertEquals("второй", latest.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void clearStartsATagAgainAsOneLine() {
        message("c", "msg", "1");
        message("c", "msg", "2");
        // Clearing the tag also resets its stack, so the next message starts again as a single
        // line.
        Notices.clear(phone.app, "c");

        assertNull(phone.notice(Notices.idOf("c")));
        assertNull(lines(message("c", "msg", "3")));
    }

    @Test
    public void idOfStaysAtOneThousandOrMoreForANegativeHash() {
        // This string's hash is Integer.MIN_VALUE.
        assertEquals(1000, Notices.idOf("polygenelubricants"));
    }

    @Test
    public void aBadPictureLeavesTheNoticeWithoutOne() {
        // One base64 character alone is no whole byte.
        Notices.message(phone.app, Phone.bundle("tag", "d", "icon", "A"));

        // A picture that fails to decode is expected to leave the notice posted, only without a
        // large icon.
        assertNull(phone.notice(Notices.idOf("d")).getLargeIcon());
    }
}
