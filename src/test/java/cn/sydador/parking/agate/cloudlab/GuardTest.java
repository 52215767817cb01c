/*
 * Checks Guard's static rules on the plain JVM without Robolectric: endpoint URLs, the canonical
 * signed form, the station key and signature check, the receipt rule and the hash format. Keys
 * come fresh from the JDK's EC generator, so no key file or device key is involved.
 */
package cn.sydador.parking.agate.cloudlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.Test;

public class GuardTest {
    @Test public void endpointTakesOnlyLocalHttpsPortsUpTo65535() throws Exception {
        // With or without a trailing slash, the same fixed path is appended.
        assertEquals("https://127.0.0.1:65535/v1/request", Guard.endpoint("https://127.0.0.1:65535/").toString());
        assertEquals("https://10.0.2.2:443/v1/request", Guard.endpoint("https://10.0.2.2:443").toString());
        for (String refused : new String[]{"https://127.0.0.1:65536/", "http://127.0.0.1:443/", "https://192.168.0.2:443/", "https://127.0.0.1:0/"}) {
            assertThrows(IllegalArgumentException.class, () -> Guard.endpoint(refused));
        }
    }

    @Test public void canonicalRefusesLineBreaksInAField() {
        assertThrows(IllegalArgumentException.class, () -> Guard.canonical("A", "d", "id", "open", "entry", "", 1, 16, "key", "x\ny"));
        assertThrows(IllegalArgumentException.class, () -> Guard.canonical("A\r", "d", "id", "open", "entry", "", 1, 16, "key", ""));
    }

    @Test public void stationKeyMustBeP256AndPayloadMustMatchItsSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A valid EC key on P-384 must still be refused, since only P-256 is accepted.
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        String p384 = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        assertThrows(IllegalArgumentException.class, () -> Guard.stationKey(p384));

        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] accepted = "{\"state\":\"accepted\"}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(accepted);
        Base64.Encoder base64 = Base64.getEncoder();
        String signature = base64.encodeToString(signer.sign());
        // Once the signature matches, the decoded payload bytes come back; the same signature over
        // a rejected payload throws SignatureException.
        assertEquals("{\"state\":\"accepted\"}", new String(Guard.verifiedPayload(pair.getPublic(),
                base64.encodeToString(accepted), signature), StandardCharsets.UTF_8));
        assertThrows(SignatureException.class, () -> Guard.verifiedPayload(pair.getPublic(),
                base64.encodeToString("{\"state\":\"rejected\"}".getBytes(StandardCharsets.UTF_8)), signature));
    }

    @Test public void canApplyReceiptFollowsTheAcceptedAndActiveTargets() {
        // Read from these cases: when the first argument is set, a fifth argument equal to it
        // decides alone (9 over 1 and a foreign fourth still pass); when it is empty, the fifth
        // must equal the second, the third must be below the sixth (4 then 5 passes, 5 then 5
        // fails) and the fourth must be empty or equal the last.
        assertFalse(Guard.canApplyReceipt("", "t", 0, "", "", 1, "d"));
        assertFalse(Guard.canApplyReceipt("", "t", 0, "", "t", 0, "d"));
        assertFalse(Guard.canApplyReceipt("a", "t", 0, "", "t", 5, "d"));
        assertTrue(Guard.canApplyReceipt("a", "t", 9, "other", "a", 1, "d"));
        assertFalse(Guard.canApplyReceipt("", "t", 0, "", "u", 5, "d"));
        assertFalse(Guard.canApplyReceipt("", "t", 5, "", "t", 5, "d"));
        assertTrue(Guard.canApplyReceipt("", "t", 4, "", "t", 5, "d"));
        assertTrue(Guard.canApplyReceipt("t", "t", 4, "d", "t", 5, "d"));
        assertFalse(Guard.canApplyReceipt("", "t", 4, "other", "t", 5, "d"));
    }

    @Test public void hashIsLowercaseSha256Hex() throws Exception {
        // The SHA-256 of abc is a standard test vector, so only lowercase hex with no separators
        // passes.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Guard.hash("abc".getBytes(StandardCharsets.UTF_8)));
    }
}
