/*
 * Tests the static payment bridge by reading what it sends to Unity through UnityPlayer.messages,
 * each of which must be addressed to PayTMEventManager. setUp resets the private static isInit
 * flag by reflection and empties the message list, so every test starts uninitialized and with no
 * messages. The init reply arrives at once, while transaction responses appear only after the main
 * looper runs.
 */
package gogame.net.paytm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTMTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // isInit is static, so without this reset an Init from one test would carry into the next;
        // setBoolean takes null as the target for a static field.
        Field init = PayTM.class.getDeclaredField("isInit");
        init.setAccessible(true);
        init.setBoolean(null, false);
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void pay(String orderId, String mobile, String email, String password, String file) {
        PayTM.RequestPayment(activity, "MID01", orderId, "CUST7", "49.00", "WAP", "APPSTAGING", "Retail",
                "hash==", mobile, email, "http://127.0.0.1/cb", password, file);
    }

    private List<String> sent() {
        List<String> out = new ArrayList<String>();
        // The copy is made while holding the messages lock; each entry becomes "method=msg".
        synchronized (UnityPlayer.messages) {
            for (UnityPlayer.Message m : UnityPlayer.messages) {
                assertEquals("PayTMEventManager", m.obj);
                out.add(m.method + "=" + m.msg);
            }
        }
        return out;
    }

    @Test
    public void initThenPaymentsAnswerUnpaidForEachOrder() throws Exception {
        PayTM.Init(false);
        pay("ORD-1", "9876543210", "a@b.in", "secret", "cert.p12");
        new PayTM().SetEnvironment(true);
        // no contact details; a password without a certificate file means no certificate
        pay("ORD-2", "", "", "secret", "");
        // Before the looper runs only the init reply is present; payment replies are posted to the
        // main looper.
        assertEquals(1, sent().size());
        shadowOf(Looper.getMainLooper()).idle();

        List<String> got = sent();
        assertEquals("onInitComplete=true", got.get(0));
        // One init message plus one response per order: 1 + 2 = 3.
        assertEquals(3, got.size());
        String[] ids = {"ORD-1", "ORD-2"};
        for (int i = 0; i < 2; i++) {
            // Responses follow request order, at indices 1 and 2 after the init message.
            UnityPlayer.Message m = UnityPlayer.messages.get(i + 1);
            assertEquals("onTransactionResponse", m.method);
            JSONObject r = new JSONObject(m.msg);
            assertEquals(ids[i], r.getString("ORDER_ID"));
            assertEquals("TXN_FAILURE", r.getString("STATUS"));
            assertEquals("MID01", r.getString("MID"));
        }
    }

    @Test
    public void paymentBeforeInitIsRefused() {
        // Init is never called and setUp cleared isInit, so the only message is the init error.
        pay("ORD-3", "", "", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = sent();
        assertEquals(1, got.size());
        assertEquals("onInitError=payTm not init yet", got.get(0));
    }
}
