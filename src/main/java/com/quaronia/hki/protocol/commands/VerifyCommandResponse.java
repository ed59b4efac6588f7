/*
 * Reads the Authentication element of a verify reply into a user id, a permission string and a
 * notify flag, and exposes the id and permission as JSON.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCommandResponse extends CommandResponse implements Serializable {

    String userId;
    String permissions;
    boolean notify;

    public VerifyCommandResponse(Element responseRoot) {
        super(responseRoot);

        Element authenticationTag = responseRoot.getFirstChildByTagName("Authentication");
        this.userId = authenticationTag.getAttribute("id");
        this.permissions = authenticationTag.getAttribute("perm");
        // Boolean.parseBoolean returns true only for "true", in any case; anything else, including
        // null, gives false.
        this.notify = Boolean.parseBoolean(authenticationTag.getAttribute("notify"));
    }

    @Override
    public void processResponse(ConnectionContext context) {

    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject responseObj = new JSONObject();

        responseObj.put("userId", this.userId);
        // At most one of the three flags is true. A perm other than admin, user or wait sets all
        // three to false.
        responseObj.put("isAdmin", this.permissions.equals("admin"));
        responseObj.put("isUser", this.permissions.equals("user"));
        responseObj.put("isTemporaryUser", this.permissions.equals("wait"));

        return responseObj;
    }
}
