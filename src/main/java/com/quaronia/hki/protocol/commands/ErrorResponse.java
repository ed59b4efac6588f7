/*
 * Carries a device-reported error as a code and an info text. It accepts two layouts, nested Code
 * and Info tags under Error or flat ErrorCode and ErrorMsg children. toJSON exposes both values,
 * and processResponse has no effect.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ErrorResponse extends CommandResponse implements Serializable {
	private String code;
	private String info;
	
 	public String getCode() {
		return code;
	}

	public String getInfo() {
		return this.info;
	}

	public ErrorResponse(Element root) {
		super(root);
		Element eError = root.getFirstChildByTagName("Error");
	    if (eError != null)
	    {
	    	Element eCode = eError.getFirstChildByTagName("Code");
	    	Element eInfo = eError.getFirstChildByTagName("Info");
	    	
	    	// Fallback with no sub tags:
	    	code = (eCode == null) ? XmlUtils.getTagValue(eError) : XmlUtils.getTagValue(eCode);  // Get error code
	    	// Without an Info tag, info gets whatever XmlUtils.getTagValue returns for a null
	    	// element.
	    	info = XmlUtils.getTagValue(eInfo);  // Get error explanation
	    }
	    else
	    {
	    	// This branch serves replies of type ERROR that have no Error child, because the
	    	// parser sends any reply with an Error child to the other branch first.
	    	code = XmlUtils.getTagValue(root.getFirstChildByTagName("ErrorCode"));
	    	info = XmlUtils.getTagValue(root.getFirstChildByTagName("ErrorMsg"));
	    }
	}

	@Override
	public void processResponse(ConnectionContext context) {
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("code", code);
		json.put("info", info);
		return json;
	}
}
