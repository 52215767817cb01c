/*
 * Static checks shared by the client. They restrict an imported endpoint to two local addresses,
 * hash bytes to lowercase hex, and require the station key to be on P-256. They also build the
 * newline-joined bytes that requests are signed over, decide whether a receipt may be applied, and
 * return a payload only after its ECDSA signature verifies.
 */
package cn.sydador.parking.agate.cloudlab;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Guard {
    private static final Pattern LOCAL = Pattern.compile(
            "https://(127\\.0\\.0\\.1|10\\.0\\.2\\.2):([1-9][0-9]{0,4})/?");

    static URL endpoint(String raw) throws MalformedURLException {
        Matcher match = LOCAL.matcher(raw);
        // The pattern admits up to 99999, so the range is checked separately; for example, port
        // 70000 is refused.
        if (!match.matches() || Integer.parseInt(match.group(2)) > 65535) {
            throw new IllegalArgumentException("仅可导入本机隔离环境的 HTTPS 地址");
        }
        // Any trailing slash is dropped and the path is fixed to `/v1/request`, the path
        // `GateClient` demands.
        return new URL("https", match.group(1), Integer.parseInt(match.group(2)), "/v1/request");
    }

    static String hash(byte[] value) throws Exception {
        char[] hex = "0123456789abcdef".toCharArray();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder text = new StringBuilder(64);
        for (byte one : digest) {
            // Masks to unsigned: byte -1 becomes 255, written as "ff".
            int bits = one & 255;
            text.append(hex[bits >>> 4]).append(hex[bits & 15]);
        }
        return text.toString();
    }

    static ECPublicKey stationKey(String encoded) throws Exception {
        PublicKey raw = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        if (!(raw instanceof ECPublicKey)) throw new IllegalArgumentException("岗亭公钥类型不符");
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = parameters.getParameterSpec(ECParameterSpec.class);
        ECPublicKey key = (ECPublicKey) raw;
        ECParameterSpec actual = key.getParams();
        // Each curve component is compared, so a key on any other curve fails even if it parses.
        if (!actual.getCurve().equals(expected.getCurve())
                || !actual.getGenerator().equals(expected.getGenerator())
                || !actual.getOrder().equals(expected.getOrder())
                || actual.getCofactor() != expected.getCofactor()) {
            throw new IllegalArgumentException("岗亭公钥须为 P-256");
        }
        return key;
    }

    static byte[] canonical(String site, String device, String id, String action, String lane,
                            String target, long issued, long expires, String publicKey, String invite) {
        // "AGC1" leads the form. Because fields are split only by newlines, a newline inside one
        // field could shift the rest, so such input is refused.
        String[] fields = {"AGC1", site, device, id, action, lane, target, String.valueOf(issued),
                String.valueOf(expires), publicKey, invite};
        for (String field : fields) {
            if (field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
                throw new IllegalArgumentException("签名字段无效");
            }
        }
        return String.join("\n", fields).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Refuses an empty target or a seq below 1, and a target other than an already accepted one. A
     * target that is not active passes only if it was accepted. An active target needs a seq above
     * `acceptedSeq` and no holder or this device as holder. Example: active "t", accepted "",
     * acceptedSeq 3, holder "", seq 4 returns true, while seq 3 returns false.
     */
    static boolean canApplyReceipt(String accepted, String active, long acceptedSeq, String holder,
                                   String target, long seq, String device) {
        if (target.isEmpty() || seq < 1) return false;
        if (!accepted.isEmpty() && !target.equals(accepted)) return false;
        if (!target.equals(active)) return target.equals(accepted);
        if (seq <= acceptedSeq) return false;
        return holder.isEmpty() || holder.equals(device);
    }

    static byte[] verifiedPayload(PublicKey key, String encoded, String signature) throws Exception {
        // Malformed Base64 here, or in the signature, throws `IllegalArgumentException` before any
        // check.
        byte[] payload = Base64.getDecoder().decode(encoded);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new SignatureException("岗亭签名不符");
        }
        return payload;
    }
}
