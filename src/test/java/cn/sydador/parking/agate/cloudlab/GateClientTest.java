/*
 * Calls GateClient and its static helpers directly under Robolectric, with the key store provider
 * installed and a new client for each test. The signature test binds a one-shot UDP responder on
 * loopback port 47443 in place of Booth. The client's real send, receive and reply checks then run
 * against replies this file signs with Booth.envelope. The shape, model and read tests need no
 * network.
 */
package cn.sydador.parking.agate.cloudlab;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GateClientTest {
    private GateClient client;

    @Before public void start() throws Exception {
        DeviceKeyStore.install();
        client = new GateClient(RuntimeEnvironment.getApplication());
    }

    @Test public void exchangeRefusesShapesOutsideItsRulesBeforeSending() {
        // Each row is action, lane, target: an unknown lane, an open carrying a target, a receipt
        // whose target is not an id, and a status with a lane; the network is null, so the refusal
        // must come before any send.
        String[][] shapes = {{"open", "side", ""}, {"open", "entry", GateClient.newId()}, {"receipt", "", "ABC"}, {"status", "exit", ""}};
        for (String[] shape : shapes) {
            IOException refused = assertThrows(IOException.class,
                    () -> client.exchange(null, GateClient.newId(), shape[0], shape[1], shape[2], 0, () -> true));
            assertEquals("无效操作", refused.getMessage());
        }
    }

    /**
     * A booth on field.json's port that answers the next request, echoing it, signed by key and
     * with the id given.
     */
    private String answered(PrivateKey key, String id) throws Exception {
        // Bound before the client sends, so no request is lost; try-with-resources frees the port
        // for the next call.
        try (DatagramSocket booth = new DatagramSocket(47443, InetAddress.getLoopbackAddress())) {
            Thread reply = new Thread(() -> {
                try {
                    // 65507 bytes is the largest UDP payload over IPv4 (65535 minus 20 header and
                    // 8 UDP bytes), so no request is cut.
                    DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
                    booth.receive(packet);
                    JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                    // A null id echoes the request's id; any other id makes the reply belong to a
                    // different request.
                    JSONObject result = new JSONObject().put("site", request.get("site")).put("device", request.get("device"))
                            .put("id", id == null ? request.get("id") : id).put("action", "status").put("lane", "").put("target", "")
                            .put("version", 1).put("seq", 1).put("time", request.get("issued")).put("message", "").put("state", "status");
                    byte[] body = Booth.envelope(key, result).getBytes(StandardCharsets.UTF_8);
                    booth.send(new DatagramPacket(body, body.length, packet.getSocketAddress()));
                } catch (Exception e) {
                    // Thrown on the responder thread only, so the test sees it as a missing reply,
                    // not as this exception.
                    throw new IllegalStateException(e);
                }
            });
            reply.start();
            try {
                // Refusals come back as their message, so the test can match the client's error
                // text.
                return client.exchange(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetwork(),
                        GateClient.newId(), "status", "", "", System.currentTimeMillis() / 1000, () -> true).getString("state");
            } catch (IOException refused) {
                return refused.getMessage();
            } finally {
                // Waits at most 20 s so the responder ends before the socket closes.
                reply.join(20_000);
            }
        }
    }

    @Test public void exchangeAcceptsOnlyRepliesThatTheStationSignedForThisRequest() throws Exception {
        PrivateKey station = Booth.stationKey();
        KeyPairGenerator other = KeyPairGenerator.getInstance("EC");
        other.initialize(256);
        // Signed by the station key and bound to the sent id, the reply's state comes through.
        assertEquals("status", answered(station, null));
        // Same reply signed by a fresh P-256 key that is not the station's.
        assertThat(answered(other.generateKeyPair().getPrivate(), null), containsString("岗亭签名不符"));
        // Correctly signed, but carrying an id that was never sent.
        assertThat(answered(station, GateClient.newId()), containsString("请求绑定不符"));
    }

    private static String model(String maker, String device) {
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setModel(device);
        return GateClient.model();
    }

    @Test public void modelNamesTheMakerOnceAndKeepsWholeCodePointsWithin96Bytes() {
        // Traced: maker abc with model ABC X1 gives the model alone, since it already names the
        // maker in any case; with model X1 the maker is prefixed; 33 three-byte characters make 99
        // bytes, so one is dropped to fit 96; a blank maker and model give the fallback name.
        assertEquals("ABC X1", model("abc", "ABC X1"));
        assertEquals("abc X1", model("abc", "X1"));
        assertEquals("测".repeat(32), model("", "测".repeat(33)));
        assertEquals("Android 手机", model(" ", "\t"));
    }

    @Test public void readAllowsExactlyTheLimit() throws Exception {
        // A stream of exactly 8 bytes passes a limit of 8, and 9 bytes fail, so the limit is
        // inclusive.
        assertEquals(8, GateClient.read(new ByteArrayInputStream(new byte[8]), 8).length());
        assertThrows(IOException.class, () -> GateClient.read(new ByteArrayInputStream(new byte[9]), 8));
    }
}
