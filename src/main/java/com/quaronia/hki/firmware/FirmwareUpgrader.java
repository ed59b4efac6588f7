package com.quaronia.hki.firmware;

import android.util.Log;

import com.quaronia.hki.Plugin;
import com.quaronia.hki.protocol.ConnectionsManager;
import com.quaronia.hki.protocol.commands.CommandResponse;
import com.quaronia.hki.protocol.commands.CommandResponseListener;
import com.quaronia.hki.protocol.commands.FileCommandResponse;
import com.quaronia.hki.protocol.commands.FileType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Represents a Firmware upgrade task on the Spa. Normally all you have to 
 * do is create an instance of FirmwareUpgrader, then check if firmware 
 * is available using [isFirmwareAvailable()] and finally start the upgrade
 * using [startUpgrade()].
 * 
 * @see ProgressHandler
 */
public class FirmwareUpgrader {

	private static final String TAG = "NHK-Plugin";
	
	int CHUNKSIZE = 1024;
	
	MediaType mimeType = MediaType.parse("application/x-www-form-urlencoded");
	
	String ip;
	volatile byte[] data;
	OkHttpClient httpClient;
	
	public FirmwareUpgrader(FileType fileType, String mac, String brand, String model) {
		ip = ConnectionsManager.getInstance().getLocalConnection(mac).getAddress();
		
		getFirmwareFromCloud(fileType, brand, model);
		
		System.setProperty("java.net.preferIPv4Stack", "true");
		
		httpClient = new OkHttpClient();
	}
	
	/**
	 * @return true if firmware has been retrieved from Cloud 
	 * and is ready to be sent to the Spa
	 */
	public boolean isFirmwareAvailable() {
		long now = System.currentTimeMillis();
		while (System.currentTimeMillis()-now < 5000) {
			try {Thread.sleep(500);} catch (InterruptedException e) {}
			if (data != null && data.length > 0)
				return true;
		}
		if (data != null && data.length > 0)
			return true;
		return false;
	}
	
	/**
	 * Starts the firmware upgrade.<br>
	 * You should call @method{isFirmwareAvailable} to check that firmware is 
	 * available before starting the upgrade. If firmware isn't available, an
	 * IllegalStateException exception will be thrown.
	 * @throws IllegalStateException If firmware isn't available 
	 */
	public void startUpgrade(final ProgressHandler handler) {
		if (data == null || data.length == 0) 
			throw new IllegalStateException("No firmware available to start upgrade!");
			
		new Thread() {
			
			@Override
			public void run() {
				int sent = 0;
				int filesize = data.length;
				int chunks = filesize / CHUNKSIZE;
				if (filesize % CHUNKSIZE != 0) chunks++;
				int chunkSize = CHUNKSIZE;			
				
				if (Plugin.DEBUG) Log.d(TAG, "Sending " + chunks + " chunks");
				
				for (int i = 0; i < chunks; i++) {
					try {
						if (Plugin.DEBUG) Log.d(TAG, "Sending chunk #" + i);
						int ret = sendChunk(i, sent, chunkSize);
						if (ret == -1) {
							handler.error("Flash write ERROR on device");
							return;
						} else if (ret == -2) {
							handler.error("Image header ERROR");
							return;
						}
						
						sent += chunkSize;						
						if (i == chunks-2) {
							chunkSize = filesize - CHUNKSIZE*(chunks-1);
						}
						int perc = Math.round((float)(i+1)/(float)chunks * 100f);
						handler.percentCompleted(perc);
						
					} catch (Exception e) {
						e.printStackTrace();
						handler.error("{\"code\": \"COMM_ERR\", \"description\": \"Communication error\"}");
						return;
					}
				}
			}
			
		}.start();
	}
	
	private int sendChunk(int chunkNumber, int offset, int size) throws Exception {

		// Retry the connection; for the first chunk, wait 2 seconds between attempts (about 1 minute in total)

		URL url = new URL("http://" + ip + "/wiced_ota_server/upgrade_chunk.html?offset=" + offset + "&filesize=" + data.length);
		String response = null;
		
		Response httpResponse = null;
		for (int i = 0; i <= 30; i++) {
			try {
				RequestBody body = RequestBody.create(mimeType, data, offset, size);
				
				Request request = new Request.Builder()
			      .url(url)
			      .post(body)
			      .build();

				httpResponse = httpClient.newCall(request).execute();
				break;
			} catch (IOException ex) {
				Log.e(TAG, "Error connecting to OTA server for chunk #" + chunkNumber + ": " + ex.getMessage());
			}
			if (offset == 0) {
				Thread.sleep(2000);
			}
		}

		if (httpResponse != null) {
			response = httpResponse.body().string();
			if (Plugin.DEBUG) Log.d(TAG, "Response received: " + response);
		} else {
			throw new Exception("Can't connect to OTA server");			
		}
		
		return Integer.parseInt(response);
	}
	
	private void getFirmwareFromCloud(FileType fileType, final String brand, final String model) {
		// Send request for getting a firmware file from Cloud
		ConnectionsManager.getInstance().getCommandHandler().sendCloudFileRequestCommand(fileType, brand, model, new CommandResponseListener() {
			
			@Override
			public void onError(String error) {
				Log.e(TAG, "Firmware request to the cloud failed: " + error);
			}
			
			@Override
			public void onResponseReceived(CommandResponse response) {
				FileCommandResponse fileResponse = (FileCommandResponse)response;
				data = unzip(fileResponse.getFile());
			}
		});
	}

	
	
	
	/**
	 * Gets the binary (bytes) out of a zipped OTA file.
	 * 
	 * You should have only one file in the zip.
	 * @param buffer zipped OTA file
	 * @return content of the first file in the zip, or null if there is none or unzipping fails
	 */
	private byte[] unzip(byte[] buffer) {
		 
        try{
        	
        	ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        	ZipInputStream zipStream = new ZipInputStream(bais);
        	ZipEntry zipEntry = null;
	    	while ((zipEntry = zipStream.getNextEntry()) != null) {
	    		if (Plugin.DEBUG) Log.d(TAG, "Unzipping " + zipEntry.getName());
	    		if (!zipEntry.isDirectory()) {
			        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        BufferedOutputStream bos = new BufferedOutputStream(baos);
			        byte[] b = new byte[1024];
			        int len = 0;
			        while ((len = zipStream.read(b)) != -1) {
			        	bos.write(b, 0, len);
			        }
			 
			        bos.close();
			        zipStream.closeEntry();
			        baos.close();
			        
			        return baos.toByteArray();
	        	}
	        }


            zipStream.close();
            if (Plugin.DEBUG) Log.d(TAG, "Firmware unzipping complete.");
        }catch(Exception e) {
        	Log.e(TAG, "Unzipping failed", e);
        }
		return null;
    }
	
}
