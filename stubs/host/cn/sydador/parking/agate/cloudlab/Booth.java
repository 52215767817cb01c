/*
 * Stand-in for the gate booth, which in the field commands the barriers and the parking system and
 * is not rebuilt here. It takes the link stand-in's datagrams on 127.0.0.1 at field.json's port,
 * checks each signed request, keeps registrations and receipts in memory, and answers with a
 * payload signed by the station key in stubs/booth.key. The admin types on standard input:
 * "approve TAIL LANE…", "disable TAIL" and "drop" (the next request gets no reply).
 */
package cn.sydador.parking.agate.cloudlab;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Booth implements Closeable {
    private static final class Phone {
        final String model;
        String state = "awaiting_approval";
        List<String> lanes = List.of();

        Phone(String model) {
            this.model = model;
        }
    }

    private final String site;
    private final PrivateKey station;
    private final DatagramSocket socket;
    private final Map<String, Phone> phones = new HashMap<>();
    /** The state of each open, by device and request id. */
    private final Map<String, String> receipts = new HashMap<>();
    private long seq;
    private boolean drop;

    public Booth() throws Exception {
        JSONObject field = new JSONObject(Files.readString(Path.of("src/main/assets/field.json")));
        site = field.getString("site");
        station = stationKey();
        socket = new DatagramSocket(URI.create(field.getString("quicUrl")).getPort(), InetAddress.getLoopbackAddress());
        Thread server = new Thread(this::serve, "booth");
        server.setDaemon(true);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        try (Booth booth = new Booth(); BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            System.out.println("岗亭已启动 · UDP " + booth.socket.getLocalPort());
            for (String line; (line = in.readLine()) != null; ) System.out.println(booth.command(line.trim()));
        }
    }

    synchronized String command(String line) {
        String[] words = line.split("\\s+");
        if (words[0].equals("drop")) {
            drop = true;
            return "下一个请求不予应答";
        }
        Phone phone = null;
        for (Map.Entry<String, Phone> entry : phones.entrySet()) {
            if (words.length > 1 && tail(entry.getKey()).equals(words[1])) phone = entry.getValue();
        }
        if (phone == null || !(words[0].equals("approve") || words[0].equals("disable"))) {
            return "用法: approve TAIL entry|exit…, disable TAIL, drop (TAIL 为已登记手机的设备末位)";
        }
        phone.state = words[0].equals("approve") ? "active" : "disabled";
        phone.lanes = words[0].equals("approve") ? Arrays.asList(words).subList(2, words.length) : List.of();
        return phone.model + " · " + phone.state + " " + phone.lanes;
    }

    private void serve() {
        byte[] buffer = new byte[65507];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String reply = answer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (reply != null) {
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (Exception closed) {
                if (!socket.isClosed()) closed.printStackTrace();
            }
        }
    }

    /**
     * Gives "CODE\n" and the body, or null when the reply is to be dropped.
     */
    private synchronized String answer(String text) throws Exception {
        JSONObject request;
        String device, action, lane;
        try {
            request = new JSONObject(text);
            device = request.getString("device");
            action = request.getString("action");
            lane = request.getString("lane");
            String publicKey = request.getString("publicKey");
            long issued = request.getLong("issued"), expires = request.getLong("expires");
            byte[] signed = Guard.canonical(request.getString("site"), device, request.getString("id"), action, lane,
                    request.getString("target"), issued, expires, publicKey, request.getString("invite"));
            Guard.verifiedPayload(Guard.stationKey(publicKey), Base64.getEncoder().encodeToString(signed),
                    request.getString("signature"));
            if (request.getInt("version") != 1 || !site.equals(request.getString("site"))
                    || !device.equals(Guard.hash(Base64.getDecoder().decode(publicKey)))
                    || expires != issued + 15 || System.currentTimeMillis() / 1000 >= expires) {
                throw new IllegalArgumentException("请求字段无效");
            }
        } catch (Exception bad) {
            System.out.println("拒绝请求 · " + bad.getMessage());
            return "400\n" + bad.getMessage();
        }
        Phone phone = phones.get(device);
        boolean active = phone != null && phone.state.equals("active");
        JSONObject result = new JSONObject();
        String message = "";
        if (action.equals("apply")) {
            if (phone == null) {
                phone = new Phone(new String(Base64.getUrlDecoder().decode(request.getString("invite")), StandardCharsets.UTF_8));
                phones.put(device, phone);
            }
            result.put("state", phone.state);
            message = phone.state.equals("disabled") ? "本机授权已被岗亭管理员停用" : "";
        } else if (action.equals("receipt")) {
            result.put("state", receipts.getOrDefault(device + " " + request.getString("target"), "not_found"));
        } else if (phone != null && phone.state.equals("disabled") || action.equals("open") && !active) {
            System.out.println(tail(device) + " " + action + " " + lane + " 403");
            return "403\n";
        } else if (action.equals("status")) {
            result.put("state", active ? "status" : "denied").put("openLanes", new JSONArray(active ? phone.lanes : List.of()));
        } else {
            String state = phone.lanes.contains(lane) ? "accepted" : "denied";
            message = state.equals("denied") ? "岗亭未向本机开放此车道（" + lane + "）" : "";
            receipts.put(device + " " + request.getString("id"), state);
            result.put("state", state);
        }
        System.out.println(tail(device) + (action.equals("apply") ? " " + phone.model : "") + " " + action + " " + lane + " " + result.getString("state"));
        for (String key : new String[]{"site", "device", "id", "action", "lane", "target"}) result.put(key, request.getString(key));
        result.put("version", 1).put("seq", ++seq).put("time", System.currentTimeMillis() / 1000).put("message", message);
        if (drop) {
            drop = false;
            return null;
        }
        return envelope(station, result);
    }

    /** A 200 reply: the payload in base64 and its SHA256withECDSA signature by key. */
    static String envelope(PrivateKey key, JSONObject result) throws Exception {
        byte[] payload = result.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(payload);
        return "200\n" + new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign()));
    }

    static PrivateKey stationKey() throws Exception {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(Path.of("stubs/booth.key")).trim())));
    }

    private static String tail(String device) {
        return device.substring(device.length() - 12);
    }

    @Override public void close() {
        socket.close();
    }
}
