/*
 * Holds one session's authentication state and derives its keys with SHA-256. A random client
 * challenge is fixed at construction. Each server challenge given to setServerChallenge is
 * combined with it: into a pairing password built from the setup code when none is stored yet, or
 * otherwise into a session password built from the stored pairing password. signRequest then
 * hashes a request with the session password, so a pairing password must exist first, either from
 * an earlier setServerChallenge call or restored through setPairingPasswordBase64.
 */
package com.quaronia.hki.authentication;

import android.util.Log;

import com.quaronia.hki.Plugin;
import com.quaronia.hki.Utils;
import com.quaronia.hki.model.Constants;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

public class Session implements Constants {

    /**
     * Eight uppercase hex digits from one random int (e.g. -1 gives "FFFFFFFF"), fixed for the
     * life of this object.
     */
    private String clientChallenge = Utils.intToHexString(new SecureRandom().nextInt());
    private Integer sessionID;
    private byte[] pairingPassword;
    private byte[] sessionPassword;
    private String setupCode;

    public Session() {

    }

    public Integer getSessionID() {
        return sessionID;
    }

    public byte[] getSessionPassword() {
        return sessionPassword;
    }

    public byte[] getPairingPassword() {
        return pairingPassword;
    }

    /**
     * Base64 form for storing the pairing password; setPairingPasswordBase64 reads it back.
     */
    public String getPairingPasswordBase64() {
        return Utils.base64Encode(pairingPassword);
    }

    public String getClientChallenge() {
        return clientChallenge;
    }

    /**
     * Both challenges arrive as hex strings; each is turned into bytes and reversed before
     * hashing.
     */
    public void setServerChallenge(final String serverChallenge) {
        byte[] serverChallengeBytes = Utils.hexStringToByteArray(serverChallenge);
        byte[] clientChallengeBytes = Utils.hexStringToByteArray(clientChallenge);

        try {

            // If pairing password is null, then we've not paired before so calculate it
            if (pairingPassword == null) {

                // Without a setup code nothing is derived, and both passwords stay as they were.
                if (setupCode == null) {
                    Log.e("NHK-Plugin", "Can't set pairing password without a Setup Code!!");
                    return;
                }
                byte[] setupCodeBytes = setupCode.getBytes();
                byte[] niceBytes = "Nice".getBytes();

                // This stream only builds the debug log text; the hash below is computed from the
                // same four parts passed directly to sha256.
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(setupCodeBytes);
                bytes.write(Utils.invertArray(serverChallengeBytes));
                bytes.write(Utils.invertArray(clientChallengeBytes));
                bytes.write(niceBytes);
                if (Plugin.DEBUG) {
                    Log.d("NHK-Plugin", "Input for pair key (SETUP_CODE + SC + CC + Nice) = " + Utils.byteArrayToHexString(bytes.toByteArray()));
                }

                // Pairing password = SHA-256(setup code, reversed server challenge, reversed
                // client challenge, "Nice"). This call leaves sessionPassword untouched, so a
                // session password needs another server challenge.
                pairingPassword = Utils.sha256(setupCodeBytes, Utils.invertArray(serverChallengeBytes), Utils.invertArray(clientChallengeBytes), niceBytes);
                if (Plugin.DEBUG) {
                    Log.d("NHK-Plugin", "NEW Pair key = " + Utils.byteArrayToHexString(pairingPassword));
                }
            } else {
                // As in the branch above, this stream and the builder only feed the debug log.
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(pairingPassword);
                bytes.write(Utils.invertArray(serverChallengeBytes));
                bytes.write(Utils.invertArray(clientChallengeBytes));

                StringBuilder sb = new StringBuilder()
                        .append("Session key seeds:")
                        .append("\n\tSC " + serverChallenge)
                        .append("\n\tCC " + clientChallenge)
                        .append("\n\tPair pas " + pairingPassword)
                        .append("\n\tPair key " + Utils.byteArrayToHexString(pairingPassword))
                        .append("\n\tInput for session key (PAIR_PWD + SC + CC) = " + Utils.byteArrayToHexString(bytes.toByteArray()));
                if (Plugin.DEBUG) {
                    Log.d("NHK-Plugin", sb.toString());
                }

                // Session password = SHA-256(pairing password, reversed server challenge, reversed
                // client challenge), so each new server challenge gives a new session password
                // from the same pairing password.
                sessionPassword = Utils.sha256(pairingPassword, Utils.invertArray(serverChallengeBytes), Utils.invertArray(clientChallengeBytes));
                if (Plugin.DEBUG) {
                    Log.d("NHK-Plugin", "NEW Session key[SC=" + serverChallenge + "] = " + Utils.byteArrayToHexString(sessionPassword));
                }
            }

        } catch (Exception e) {
            // Errors are only printed; the fields keep whatever was set before the failure.
            e.printStackTrace();
        }
    }

    public void setSessionID(final Integer sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Null clears the stored pairing password, so the next setServerChallenge derives a new one
     * from the setup code.
     */
    public void setPairingPasswordBase64(final String pairingPasswordBase64) {
        this.pairingPassword = (pairingPasswordBase64 != null) ? Utils.base64Decode(pairingPasswordBase64) : null;
    }

    public void setSetupCode(final String setupCode) {
        this.setupCode = setupCode;
    }

    /*
        Calculation of signatures:
        Input for sign (in hexa) = SHA-256 of <Request> + SESSION_KEY
        Sign = SHA-256(<sign input>)
        <request> = request sent to the server.
     */
    public String signRequest(final String request) throws Exception {
        // Stays empty if signing fails, so callers get "" rather than an exception.
        String signature = "";

        try {
            byte[] requestHashed = Utils.sha256(request.getBytes());

            // Built only for the debug log; the signature hashes the same two parts through
            // sha256.
            ByteArrayOutputStream signInput = new ByteArrayOutputStream();
            signInput.write(requestHashed);
            // When no session password is set, this write fails; the error is logged and "" is
            // returned.
            signInput.write(sessionPassword);
            if (Plugin.DEBUG) {
                Log.d("NHK-Plugin", "Input for sign = " + Utils.byteArrayToHexString(signInput.toByteArray()));
            }

            byte[] sign = Utils.sha256(requestHashed, sessionPassword);
            if (Plugin.DEBUG) {
                Log.d("NHK-Plugin", "Sign = " + Utils.byteArrayToHexString(sign));
            }
            // The 32 hash bytes encode to 44 Base64 characters.
            signature = Utils.base64Encode(sign);
        } catch (Exception e) {
            Log.e("NHK-Plugin", "Error signing request. " + e.getMessage());
        }

        return signature;
    }
}
