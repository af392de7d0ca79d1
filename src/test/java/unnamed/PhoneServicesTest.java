/*
 * Checks three services the game takes from the phone: sending an unlock SMS through the Generic
 * Connection Framework, asking the platform to open a URL from the title menu, and halting the
 * game loop while the MIDlet is paused. Both SMS tests reach the dialog of map place 2 (slot 16)
 * through smsDialog. They differ only in whether a connection for sms URLs has been registered.
 * The link test watches platformRequest through a proxy around the emulator, and the pause test
 * reads the private frame counter by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** J18 the SMS unlock, J19 the more-games link, J22 pause and resume. */
public class PhoneServicesTest {

    /** From the map to the SMS dialog of map place 2, which no career has met yet. */
    private static Phone smsDialog() throws Exception {
        // From the map, the left then the right soft key, followed by one DOWN and FIRE, land on
        // place 2, whose dialog names the opponent that is still locked.
        Phone p = Phone.fresh().career().press(Phone.LEFT_SOFT).press(Phone.RIGHT_SOFT);
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE)).frames(2);
        assertEquals(16, p.game.menuDialog.slot);
        assertTrue(p.game.menuDialog.text.contains("挑战小翠"));
        return p;
    }

    @Test
    public void theBillingStandInRefusesAndTheOpponentStaysLocked() throws Exception {
        Phone p = smsDialog();
        // With no sms connection registered by the tests, the game goes back to the map and writes
        // no "sms" record. Pressing FIRE again brings up the same dialog 16, so the place stays
        // locked.
        p.press(p.key(Canvas.FIRE)).await(6).quiet();
        assertNull(Phone.record("sms"));
        p.press(p.key(Canvas.FIRE)).frames(2);
        assertEquals(16, p.game.menuDialog.slot);
        p.close();
    }

    /** Paid: a connection of the tests' own that delivers every message. */
    static final List<String> sent = new ArrayList<String>();

    @Test
    public void aPaidMessageUnlocksTheOpponentForGood() throws Exception {
        // After this registration, opening an sms URL returns this connection. The payload text is
        // recorded together with the URL, and send returns without error, so the game treats the
        // message as delivered.
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(final String name, int mode, boolean timeouts) {
                return new MessageConnection() {
                    public Message newMessage(String type) {
                        return new TextMessage() {
                            public void setPayloadText(String text) {
                                sent.add(name + " " + text);
                            }
                        };
                    }

                    public void send(Message message) {
                    }

                    public void close() {
                    }
                };
            }
        });
        Phone p = smsDialog();
        p.press(p.key(Canvas.FIRE)).await(6);
        assertEquals(p.game.getString(136), p.said());
        // The entry joins the URL the game opened and the payload text with a single space.
        assertEquals("sms://10661234 MJ UNLOCK", sent.get(0));
        // Byte 1 of record 1 in the "sms" store is set once the message has gone out, and the
        // relaunch below reads it back.
        assertEquals(1, Phone.record("sms")[1]);
        p.close();
        p = Phone.launch().title();
        // Setting hover slot 2, mode 0 and state 6 through the fields replaces walking the map
        // again. FIRE now opens dialog 3 instead of the unlock dialog 16.
        p.game.hoverSlot = 2;
        p.game.mode = 0;
        p.set("currentState", new Integer(6));
        p.press(p.key(Canvas.FIRE)).frames(2);
        assertEquals("the unlock survives a restart", 3, p.game.menuDialog.slot);
        p.close();
    }

    /** Notes each URL the MIDlet asks the phone to open, then lets the emulator answer. */
    private static void spy(final List<String> asked) {
        // The real emulator is captured before the swap, so every call, platformRequest included,
        // still reaches it after being noted.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals("platformRequest")) {
                        asked.add((String) args[0]);
                    }
                    return m.invoke(real, args);
                }
            }));
    }

    @Test
    public void moreGamesAsksThePhoneToOpenQqurlOnlyWhenSet() throws Exception {
        List<String> asked = new ArrayList<String>();
        Phone p = Phone.fresh().title();
        spy(asked);
        // Row 3 of the title menu is the more-games entry. The stock descriptor has no QQURL line,
        // so no request may be made.
        p.press(Phone.LEFT_SOFT).press(p.key(Canvas.DOWN), 3).press(p.key(Canvas.FIRE));
        assertEquals(0, asked.size());
        p.close();
        // A copy of the descriptor with a QQURL line appended is written to target/qq.jad and
        // launched. The same presses must now request exactly that URL. The list was still empty
        // after the first half, so the URL is its first entry.
        String jad = new String(Files.readAllBytes(Paths.get("mahjong.jad")), "UTF-8") + "QQURL: http://localhost/games\n";
        FileWriter w = new FileWriter("target/qq.jad");
        w.write(jad);
        w.close();
        p = Phone.launch("target/qq.jad").title();
        spy(asked);
        p.press(Phone.LEFT_SOFT).press(p.key(Canvas.DOWN), 3).press(p.key(Canvas.FIRE));
        assertEquals("http://localhost/games", asked.get(0));
        p.close();
    }

    @Test
    public void pauseHaltsTheLoopAndResumeGoesOn() throws Exception {
        Phone p = Phone.fresh().career();
        p.press(p.key(Canvas.LEFT));
        // Pausing through the MIDlet access must freeze animFrame across ten frames. startApp must
        // let it grow again, while map state 6 and the hover slot 1 left by the LEFT press
        // survive.
        MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
        int frame = ((Integer) p.get("animFrame")).intValue();
        p.frames(10);
        assertEquals(frame, ((Integer) p.get("animFrame")).intValue());
        MIDletBridge.getMIDletAccess(p.midlet).startApp();
        p.frames(5);
        assertTrue(((Integer) p.get("animFrame")).intValue() > frame);
        assertEquals(6, p.state());
        assertEquals(1, p.game.hoverSlot);
        p.close();
    }
}
