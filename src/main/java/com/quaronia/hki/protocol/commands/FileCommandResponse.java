/*
 * Decodes a FILE reply. It reads an optional file type from the Type child and base64-decodes the
 * File child's first text child into bytes. Only getFile exposes the bytes, since toJSON returns
 * an empty object and processResponse does nothing.
 */
package com.quaronia.hki.protocol.commands;

import android.util.Log;

import com.quaronia.hki.Utils;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.xml.Element;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class FileCommandResponse extends CommandResponse {
	FileType fileType;
	byte[] file;

	public byte[] getFile() {
		return file;
	}

	public FileCommandResponse(Element root) throws BadResponseException {
		super(root);

		try {
			Element tempElement;

			tempElement = root.getFirstChildByTagName("Type");

			// An inner try lets a bad type degrade softly. Unknown text leaves fileType null
			// without any message, and a missing Type element or empty Type throws here and is
			// only logged.
			try {
				String fileTypeStr = tempElement.getChildAt(0).getText();
				
				if (fileTypeStr.equals("FIRMWARE_HK")) fileType = FileType.FIRMWARE_HK;
				else if (fileTypeStr.equals("FIRMWARE_NHK")) fileType = FileType.FIRMWARE_NHK;
			}
			catch (Exception ex) {
				Log.w("NHK-Plugin", "Bad file type: " + tempElement);
			}
			
			tempElement = root.getFirstChildByTagName("File");
			// A missing or empty File element, or invalid base64, fails the whole reply with a
			// BadResponseException.
			file = Utils.base64Decode(tempElement.getChildAt(0).getText());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BadResponseException(id, "Bad FileCommandResponse");
		}
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		return new JSONObject();
	}

	@Override
	public void processResponse(ConnectionContext context) {

	}
}
