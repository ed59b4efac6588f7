/*
 * Turns a reply's XML text into the matching CommandResponse subclass. It parses the text into an
 * element tree, resolves the type attribute, and then dispatches on it. An Error child takes
 * priority over every type. INFO replies are further split by the protocolType attribute. Any
 * failure surfaces as a BadResponseException.
 */
package com.quaronia.hki.protocol.commands;

import com.quaronia.hki.model.Constants;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

public class CommandResponseParser implements Constants {
	public CommandResponse parse(String xml)  throws BadResponseException {
		Element root;
     	try {
			root = XmlUtils.parse(xml);
		} catch (Exception e) {
			// No id is known yet at this point, so the exception carries only the parser's
			// message.
			throw new BadResponseException(e.getMessage());
		}
		
		String id = root.getAttribute("id");
		CommandType cmdType = null;
		String typeString = root.getAttribute("type");
		String protocolType = root.getAttribute("protocolType");
		// Catching every exception also covers a missing type attribute, so both missing and
		// misspelled types become the same BadResponseException with the id attached.
		try {
			cmdType = CommandType.fromString(typeString);
		} catch (Exception ex) {
			throw new BadResponseException(id, "Bad response: missing or invalid type! (" + typeString + ")" );
		}

		// First, check if error
		if (root.getFirstChildByTagName("Error") != null) {
			// This check runs first, so a reply of any type, STATUS included, that contains an
			// Error child becomes an ErrorResponse.
			return new ErrorResponse(root);
		} else if (cmdType == CommandType.CONFIG) {
			return new AckCommandResponse(root);
		} else if (cmdType == CommandType.CONNECT) {
			return new ConnectCommandResponse(root);
		} else if (cmdType == CommandType.PAIR) {
			return new PairCommandResponse(root);
		} else {
			// Many types here share AckCommandResponse because their replies carry nothing beyond
			// the common attributes. Adding a CommandType constant without a case here lands in
			// the final throw.
			switch (cmdType) {
				case INFO:
					// An INFO reply whose protocolType is missing or is none of WNC, NHK and CLOUD
					// breaks out and is rejected as unsupported.
					if ("WNC".equals(protocolType)) {
						return new InfoWNCCommandResponse(root);
					} else if ("NHK".equals(protocolType)) {
						return new InfoNHKCommandResponse(root);
					}else if ("CLOUD".equals(protocolType)) {
						return new InfoCloudCommandResponse(root);
					}
					break;
				case FILE:
					return new FileCommandResponse(root);
				case STATUS:
					return new StatusCommandResponse(root);
				case STATUS_CORE:
					return new StatusCoreCommandResponse(root);
				case CHANGE:
					return new AckCommandResponse(root);
				case USER_NEW:
					return new AckCommandResponse(root);
				case USER_EDIT:
					return new AckCommandResponse(root);
				case GROUP_EDIT:
					return new AckCommandResponse(root);
				
				case GROUPS:
					return new GroupsCommandResponse(root);
				case PAIRINGS:
					return new PairingsCommandResponse(root);
				case CHECK:
					return new AckCommandResponse(root);
				case VERIFY:
					return new VerifyCommandResponse(root);
				case IDENTIFY:
					return new AckCommandResponse(root);
				case LOGS:
					return new LogsCommandResponse(root);
				case IS_REGISTERED:
					return new IsRegisteredCommandResponse(root);
				case ERROR:
					return new ErrorResponse(root);
				case BINDING:
					return new BindingCommandResponse(root);
				case AUTOMATION_BINDING:
					return new AutomationBindingCommandResponse(root);
				case RUN_COMMAND:
					return new RunCommandResponse(root);
				case TABLE_READ:
					return new TableReadCommandResponse(root);
				case TABLE_WRITE:
					return new AckCommandResponse(root);

				default:break;
			}
		}
		// Reached only by INFO with an unmatched protocolType or by a type with no case, such as a
		// newly added constant.
		throw new BadResponseException(id, "Command type not supported (" + cmdType + ")");
	}
}
