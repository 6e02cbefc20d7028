/*
 * Exercises TreeLink's parsing of answers and its outgoing set lines. Answers are fed straight
 * into the private handleLine, and connectTree plugs in and connects a tree for the tests that
 * send. Status, effect and colour come from answers, while recent local changes and batching under
 * the link's lock decide what is sent or kept.
 */
package com.telritor.christmascountdown;

import com.telritor.christmascountdown.stubs.TreeStandIn;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the link reads the tree's lines and sends its changes. */
public class TreeLinkTest extends TvTest {

    /**
     * Calls the private handleLine by reflection, as if the line had just been read from the tree.
     */
    private static void line(TreeLink link, String text) {
        ReflectionHelpers.callInstanceMethod(link, "handleLine", ClassParameter.from(String.class, text));
    }

    @Test public void onlyAnAnswerAtTheStartOfALineCounts() {
        TreeLink link = TreeLink.get(app);
        line(link, "boot @XT {\"fx\":2}");
        assertEquals(TreeLink.NO_DEVICE, link.status());
        assertEquals(-1, link.effect());
        line(link, "@XT {\"fx\":2,\"c\":\"00ff00\"}");
        assertEquals(TreeLink.CONNECTED, link.status());
        assertEquals(2, link.effect());
        assertEquals(0xFF00FF00, link.color());
    }

    @Test public void theLinkStartsWhenTheAppTargetsAndroid14() throws Exception {
        // As Android 14 does, a receiver registered without an export flag is refused.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // Target SDK 34 makes the export-flag check apply, so connectTree fails if the link's
        // receiver is refused.
        app.getApplicationInfo().targetSdkVersion = 34;
        try {
            connectTree();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /**
     * A brightness the tree reports soon after a local set is ignored, and the same report 1.7 s
     * later is taken.
     */
    @Test public void aHeldKeyDoesNotSnapBack() throws Exception {
        TreeLink link = connectTree();
        link.set("bri", 10);
        line(link, "@XT {\"bri\":200}");
        assertEquals(10, link.brightness());
        pass(1700);
        line(link, "@XT {\"bri\":200}");
        assertEquals(200, link.brightness());
    }

    /**
     * The list holds two effects, so fx 3 lies outside it and sets wantFull. Entry 1's last field
     * is 1, so that effect counts as music.
     */
    @Test public void anEffectPastTheListAsksForTheFullState() {
        TreeLink link = TreeLink.get(app);
        line(link, "@XT {\"fx\":0,\"fxl\":[[\"Solid\",\"solid\",1,0],[\"Spectrum\",\"music\",0,1]]}");
        assertFalse(ReflectionHelpers.<Boolean>getField(link, "wantFull"));
        assertTrue(link.effectIsMusic(1));
        line(link, "@XT {\"fx\":3}");
        assertTrue(ReflectionHelpers.<Boolean>getField(link, "wantFull"));
    }

    /**
     * Holding the link's lock keeps all three sets in one batch. The later colour replaces the
     * earlier one in its first position, and it is sent as six hex digits without the alpha byte.
     */
    @Test public void changesGoOutAsOneSetLineWithTheColourInHex() throws Exception {
        TreeLink link = connectTree();
        TreeStandIn.takeReceived();
        synchronized (link) {
            link.set("c", 0x0000ff);
            link.set("bri", 5);
            link.set("c", 0xFF102030);
        }
        until(() -> TreeStandIn.takeReceived().contains("XT s c=102030&bri=5"));
    }
}
