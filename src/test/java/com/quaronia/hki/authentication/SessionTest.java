/*
 * Checks the pairing and session key derivation and request signing against SHA-256 values
 * computed independently in the test. The pairing key hashes the setup code with both challenges;
 * the session key hashes that key with a fresh pair of challenges. It also pins the setup code
 * check value that Utils.main prints.
 */
package com.quaronia.hki.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.quaronia.hki.Utils;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * Hashes the parts in order as one SHA-256 input, so sha256(a, b) equals the digest of a
	 * followed by b.
	 */
	private static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (byte[] part : parts) digest.update(part);
		return digest.digest();
	}

	/**
	 * Challenges go into the hashes byte-reversed: "01020304" becomes the bytes 04 03 02 01.
	 */
	private static byte[] reversedHex(String hex) {
		byte[] bytes = Utils.hexStringToByteArray(hex);
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) reversed[i] = bytes[bytes.length - 1 - i];
		return reversed;
	}

	@Test
	public void pairingKeySessionKeyAndSignFollowTheProtocol() throws Exception {
		Session session = new Session();
		// The client challenge is 8 hex characters, that is 4 bytes.
		String cc = session.getClientChallenge();
		assertEquals(8, cc.length());

		session.setServerChallenge("01020304");
		// A server challenge alone yields no pairing key until a setup code is set.
		assertNull("no setup code, no key", session.getPairingPassword());

		session.setSetupCode("878-77-989");
		// The server challenge is set again after the setup code, because the pairing key is
		// expected only after both are present.
		session.setServerChallenge("01020304");
		byte[] pairKey = sha256("878-77-989".getBytes(), reversedHex("01020304"), reversedHex(cc), "Nice".getBytes());
		assertArrayEquals(pairKey, session.getPairingPassword());
		assertNull(session.getSessionPassword());

		// A new Session restores the pairing key from its Base64 form and must derive the same
		// session key from new challenges.
		Session next = new Session();
		next.setPairingPasswordBase64(session.getPairingPasswordBase64());
		next.setServerChallenge("A0B0C0D0");
		byte[] sessionKey = sha256(pairKey, reversedHex("A0B0C0D0"), reversedHex(next.getClientChallenge()));
		assertArrayEquals(sessionKey, next.getSessionPassword());

		String sign = next.signRequest("<Request/>");
		// The signature is Base64, without line breaks, of SHA-256(SHA-256(request bytes) followed
		// by the session key).
		assertEquals(Base64.encodeToString(sha256(sha256("<Request/>".getBytes()), sessionKey), Base64.NO_WRAP), sign);
	}

	@Test
	public void setupCodeCheckMatchesTheValueUtilsMainExpects() {
		assertEquals("4F82B255", Utils.checkSetupCode("00F28A65", "878-77-989"));
	}
}
