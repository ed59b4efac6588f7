package com.quaronia.hki.protocol;

import com.quaronia.hki.protocol.commands.CommandResponseParser;
import com.quaronia.hki.protocol.events.EventParser;

public class MessageParser {
    private CommandResponseParser commandResponseParser;
    private EventParser eventParser;

    public MessageParser() {
        this.commandResponseParser = new CommandResponseParser();
        this.eventParser = new EventParser();
    }

    public Object parse(String xml) throws Exception {
        // removing xml header if present
        if(xml.toLowerCase().contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>")) {
            int end = xml.indexOf("?>");
            xml = xml.substring(end + 2);
        }

        // then parse using relative parser
        if(xml.startsWith("<Response")) { // checking String.startsWith() is faster than checking for node type and then send to parser
            return commandResponseParser.parse(xml);
        } else if(xml.startsWith("<Event")) {
            return eventParser.parse(xml);
        } else {
            throw new Exception("Message not recognized: Response or Event expected! Msg: " + xml);
        }
    }

}
