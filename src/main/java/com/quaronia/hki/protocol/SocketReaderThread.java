/*
 * Reads STX/ETX-framed messages from one socket on a background thread, decodes each frame as
 * UTF-8, and passes the parsed result to the shared event or command handler. Byte 0x02 opens a
 * frame and 0x03 closes it. Nonzero bytes in between are collected, and bytes outside a frame are
 * dropped. A parse error on one frame is logged and reading goes on, while an I/O error or end of
 * stream stops the reader. stop sets a flag and closes the socket, which ends a blocking read.
 */
package com.quaronia.hki.protocol;

import android.util.Log;

import com.quaronia.hki.Plugin;
import com.quaronia.hki.model.Constants;
import com.quaronia.hki.protocol.commands.BadResponseException;
import com.quaronia.hki.protocol.commands.CommandHandler;
import com.quaronia.hki.protocol.commands.CommandResponse;
import com.quaronia.hki.protocol.events.Event;
import com.quaronia.hki.protocol.events.EventHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class SocketReaderThread implements Constants {
    private Socket socket;
    private boolean stopped;
    /**
     * Created at most once, so calling start after stop only resets the flag.
     */
    private Thread thread;

    private MessageParser messageParser;

    private CommandHandler commandHandler;
    private EventHandler eventHandler;

    private String target;

    public SocketReaderThread(Socket socket, CommandHandler commandHandler, EventHandler eventHandler, String target) {
        this.socket = socket;
        this.commandHandler = commandHandler;
        this.eventHandler = eventHandler;

        this.target = target;

        this.messageParser = new MessageParser();
    }

    public boolean isStopped() {
        return stopped;
    }

    public void start() {
        stopped = false;

        if(thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(Plugin.DEBUG)Log.d("NHK-Plugin", "Starting socket reader thread of " + target);

                    readSocket();
                }
            }, "Socket reader thread " + target);

            thread.start();
        }
    }

    public void stop() {
        // Returns at once if already stopped, so the extra stop calls from readSocket after an
        // error or end of stream do nothing.
        if(stopped) return;

        stopped = true;

        try {
            // Closing the socket makes a blocked read throw, and the loop's catch then ends the
            // loop.
            socket.close();
        } catch (Exception te) {}

        if(Plugin.DEBUG)Log.d("NHK-Plugin", "Stopping socket reader thread of " + target);
    }

    private void readSocket() {
        // A message can span several reads, because outStream and inData persist across
        // iterations.
        byte[] inBuff = new byte[512];
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        int i, len = 0;
        InputStream inputStream = null;
        Exception error = null;

        try {
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            error = e;
        }

        boolean inData = false;
        while(socket != null && !socket.isClosed() && inputStream != null && !stopped) {
            try {
                len = inputStream.read(inBuff);
                // read returns -1 at end of stream.
                if(len < 0) {
                    // end of stream: the other side closed the connection
                    stop();
                    continue;
                }

                for (i=0; i< len; i++) {
                    // The mask maps the byte to 0..255, so the > 0 test below only drops 0x00
                    // bytes.
                    int unsignedValue = inBuff[i] & 0x0ff;

                    // A 0x02 inside an unfinished frame discards the partial bytes and starts
                    // over.
                    if (inBuff[i] == 0x02) {
                        // start of message
                        inData = true;
                        outStream.reset();
                    }
                    else if (inData && inBuff[i] == 0x03){
                        // end of message
                        inData = false;
                        // Example: bytes 02 3C 45 76 65 6E 74 ... 03 yield a string starting
                        // "<Event", which the parser routes to the event parser.
                        String result = new String (outStream.toByteArray(),"UTF-8");

                        if(Plugin.DEBUG)Log.d("NHK-Plugin", "[" + target + "] Full message received ("+ outStream.size() + " bytes): "+result.trim());

                        outStream.reset();

                        // parse the received document
                        try {
                            Object object = messageParser.parse(result);

                            if(object instanceof Event) {
                                eventHandler.dispatchEvent((Event)object);
                            } else if(object instanceof CommandResponse) {
                                commandHandler.dispatchResponse((CommandResponse)object);
                            }
                        } catch (BadResponseException bre) {
                            // something was wrong with response xml syntax
                            Log.e("NHK-Plugin", "Error parsing response: " + bre.getMessage() + " on message " + result);

                            // The exception carries the command id, so the handler can fail that
                            // one pending command.
                            commandHandler.onBadResponseException(bre.getCommandId(), bre.getMessage());
                        } catch(Exception e) {
                            e.printStackTrace();
                            Log.e("NHK-Plugin", "Reader thread error: "+e.getMessage() + " on message " + result);
                        }
                    } else if (unsignedValue > 0 && inData) {
                        // A 0x03 seen outside a frame also lands in this branch and is dropped
                        // because inData is false.
                        outStream.write(inBuff[i]);
                    }
                }
            } catch (Exception e) {
                error = e;

                Log.e("NHK-Plugin", "Error reading from socket " + socket.toString() + ": " + error.toString(), error);

                stop();
            }
        }

        // The first matching condition wins, and stopped is checked first. A read error therefore
        // reports "stopped", because the catch calls stop.
        String terminationReason = "";
        if(stopped)
            terminationReason = "stopped";
        else if(socket == null)
            terminationReason = "null socket";
        else if(socket.isClosed())
            terminationReason = "closed socket";
        else if(inputStream == null)
            terminationReason = "null inputstream";

        if(Plugin.DEBUG) Log.d("NHK-Plugin", "Socket reader thread terminated. Reason: " + terminationReason);
    }
}
