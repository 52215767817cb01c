/*
 * Loads the site settings from the `field.json` asset, checks them, and sets up a P-256 signing
 * key in the Android keystore whose public-key hash identifies the device. `exchange` checks the
 * requested operation, signs a canonical form of it through `Guard.canonical`, and sends the JSON
 * body over the link. It then verifies the booth's signed reply with the configured station key
 * and checks that the reply echoes the request. The constructor fills every final field that
 * `exchange` reads, so it must succeed first. Failures are wrapped with the stage reached, except
 * `AccessDenied`.
 */
package cn.sydador.parking.agate.cloudlab;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import operator.Link;
import operator.Operator;
import operator.Reply;

import org.json.JSONObject;

final class GateClient {
    /**
     * A separate type so callers can tell a 403 reply apart; `exchange` rethrows it unwrapped.
     */
    static final class AccessDenied extends IOException {
        AccessDenied() { super("岗亭未授予此项权限"); }
    }

    /**
     * `device` is the hex SHA-256 of the encoded public key, and `publicKey` is the Base64 of the
     * same bytes, so both stay stable while the keystore alias exists.
     */
    final String site, device, publicKey;
    final PrivateKey phone;
    final PublicKey booth;
    final Link udp;

    GateClient(Context context) throws Exception {
        JSONObject config;
        try (InputStream in = context.getAssets().open("field.json")) {
            config = new JSONObject(read(in, 8192));
        }
        URL cloud = new URL(config.getString("url"));
        site = config.getString("site");
        // `getFile` includes any query, so a query string fails the exact path match just as a
        // different path does.
        if (!"https".equals(cloud.getProtocol()) || !"/v1/request".equals(cloud.getFile())
                || cloud.getUserInfo() != null || cloud.getRef() != null) {
            throw new IOException("云端配置无效");
        }
        booth = Guard.stationKey(config.getString("stationPublicKey"));
        URL quic = new URL(config.getString("quicUrl"));
        // Only the hosts are compared; the scheme and port of `quicUrl` are not checked.
        if (!quic.getHost().equals(cloud.getHost())) throw new IOException("UDP 站点不匹配");
        udp = Operator.newLink(quic.toExternalForm());
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An `AndroidKeyStore` instance must be loaded, with a null parameter, before aliases can
        // be read.
        store.load(null);
        ensureIdentity(store, "agate-device-p256");
        phone = (PrivateKey) store.getKey("agate-device-p256", null);
        byte[] encoded = store.getCertificate("agate-device-p256").getPublicKey().getEncoded();
        device = Guard.hash(encoded);
        publicKey = Base64.getEncoder().encodeToString(encoded);
    }

    /**
     * Reuses an existing alias, so the identity survives restarts. Static synchronization keeps
     * two constructors from generating at once. The key can only sign, with SHA-256.
     */
    private static synchronized void ensureIdentity(KeyStore store, String alias) throws GeneralSecurityException {
        if (store.containsAlias(alias)) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        generator.generateKeyPair();
    }

    static String model() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String device = Build.MODEL == null ? "" : Build.MODEL.trim();
        // With an empty maker, `regionMatches` over zero chars is true, so the model stands alone.
        // For example, maker "Acme" and model "Phone 2" give "Acme Phone 2", while model "ACME X1"
        // is kept as is.
        String model = device.regionMatches(true, 0, maker, 0, maker.length()) ? device : maker + ' ' + device;
        model = model.replaceAll("[\\p{C}\\s]+", " ").trim();
        StringBuilder result = new StringBuilder();
        int bytes = 0;
        // Keep whole code points while the UTF-8 length stays within 96 bytes
        for (int i = 0; i < model.length(); i += Character.charCount(model.codePointAt(i))) {
            String character = new String(Character.toChars(model.codePointAt(i)));
            bytes += character.getBytes(StandardCharsets.UTF_8).length;
            // A three-byte UTF-8 character that would push the total from 95 to 98 stops the loop,
            // so the result never splits a character.
            if (bytes > 96) break;
            result.append(character);
        }
        // Trimmed again because the cut can leave a trailing space.
        return result.length() == 0 ? "Android 手机" : result.toString().trim();
    }

    static String read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        for (int n; (n = in.read(buffer)) != -1; ) {
            // Checked before writing, so the total may reach `limit` exactly but never exceed it.
            if (out.size() + n > limit) throw new IOException("应答过大");
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    JSONObject exchange(Network network, String id, String action, String lane, String target,
                        long issued, BooleanSupplier active) throws Exception {
        // Allowed forms: `open` with lane entry or exit and no target; `receipt` with no lane and
        // a 32-char lowercase hex target; `status` or `apply` with both empty.
        if (!((("open".equals(action) && ("entry".equals(lane) || "exit".equals(lane)) && target.isEmpty())
                || ("receipt".equals(action) && lane.isEmpty() && target.matches("[0-9a-f]{32}"))
                || ((("status".equals(action) || "apply".equals(action)) && lane.isEmpty() && target.isEmpty()))))) {
            throw new IOException("无效操作");
        }
        if (!active.getAsBoolean()) throw new IOException("操作已取消");
        Signature request = Signature.getInstance("SHA256withECDSA");
        request.initSign(phone);
        // Only `apply` carries the model, as unpadded URL-safe Base64. It is sent as `invite` and
        // signed as the last canonical field.
        String model = action.equals("apply")
                ? Base64.getUrlEncoder().withoutPadding().encodeToString(model().getBytes(StandardCharsets.UTF_8))
                : "";
        // `issued` is in seconds, as the check against `currentTimeMillis / 1000` shows. Issued
        // 1000 gives expires 1015, so a connect finishing at second 1015 aborts.
        long expires = issued + 15;
        request.update(Guard.canonical(site, device, id, action, lane, target, issued, expires, publicKey, model));
        JSONObject payload = new JSONObject().put("version", 1).put("site", site).put("device", device)
                .put("id", id).put("action", action).put("lane", lane).put("target", target).put("invite", model)
                .put("issued", issued).put("expires", expires).put("publicKey", publicKey)
                .put("signature", Base64.getEncoder().encodeToString(request.sign()));
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Updated as each step begins, so a wrapped error names where it failed.
        String stage = "连接岗亭（UDP）";
        try {
            udp.connect(network.getNetworkHandle());
            if (!active.getAsBoolean() || System.currentTimeMillis() / 1000 >= expires) {
                throw new IOException("操作已过期或离开前台");
            }
            stage = "等待岗亭签名回执";
            Reply answer = udp.exchange(body, expires);
            long status = answer.code();
            if (status == 403) throw new AccessDenied();
            if (status != 200) {
                throw new IOException("HTTP/3 " + status + (status == 503 ? "，岗亭上联暂不可用" : ""));
            }
            String text = new String(answer.body(), StandardCharsets.UTF_8);
            stage = "验证岗亭回执";
            JSONObject envelope = new JSONObject(text);
            // The signature covers the raw decoded payload bytes; nothing outside `payload` in the
            // envelope is used.
            JSONObject result = new JSONObject(new String(Guard.verifiedPayload(booth,
                    envelope.getString("payload"), envelope.getString("signature")), StandardCharsets.UTF_8));
            // Binds the reply to this request: a signed reply for another id, action or target is
            // rejected.
            for (String key : new String[]{"site", "device", "id", "action", "lane", "target"}) {
                if (!payload.getString(key).equals(result.getString(key))) throw new SignatureException("请求绑定不符");
            }
            if (result.getInt("version") != 1 || result.getLong("seq") < 1) {
                throw new SignatureException("回执版本无效");
            }
            // A reply time more than 10 seconds before `issued` is refused. The message is capped
            // at 700 chars.
            if (result.getLong("time") < issued - 10 || result.getString("message").length() > 700) {
                throw new IOException("无效岗亭回执");
            }
            return result;
        } catch (AccessDenied denied) {
            throw denied;
        } catch (Exception error) {
            throw new IOException(stage + " · " + (error.getMessage() == null ? error.getClass().getSimpleName()
                    : error.getMessage()), error);
        }
    }

    /**
     * 32 lowercase hex chars, the same form the `receipt` target pattern accepts.
     */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
