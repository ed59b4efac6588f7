/*
 * Stand-in for the cloud gateway (a server that can't be had here): TLS on port 7890 of the address
 * where the JVM hosts file stubs/hosts points a gateway name. Requests for target CLOUD are
 * answered from the firmware it holds and the devices attached to it; any other target is handed to
 * the device stand-in with that MAC.
 */
package stubs;

import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudStub extends FramedTlsServer {
	private final Map<String, DeviceStub> devices = new ConcurrentHashMap<String, DeviceStub>();
	private final Map<String, String> versions = new ConcurrentHashMap<String, String>();

	/** @param address where stubs/hosts points a gateway name */
	public CloudStub(String address) throws Exception {
		super(address, 7890);
	}

	public void attach(DeviceStub device) {
		devices.put(device.mac, device);
	}

	/** Holds firmware version for a brand and model; its image is made from the three. */
	public void addFirmware(String brand, String model, String version) {
		versions.put(brand + "/" + model, version);
	}

	/** The firmware image the gateway hands out for a brand and model. */
	public static byte[] firmwareImage(String brand, String model, String version) {
		byte[] seed = (brand + "/" + model + "/" + version).getBytes();
		byte[] image = new byte[3000 + seed.length * 10];
		for (int i = 0; i < image.length; i++) image[i] = (byte) (seed[i % seed.length] + i / seed.length);
		return image;
	}

	@Override
	protected void onMessage(String message, Link link) {
		try {
			Element request = XmlUtils.parse(message);
			String target = request.getAttribute("target");
			if (!"CLOUD".equals(target)) {
				DeviceStub device = devices.get(target);
				if (device != null) {
					device.relay(message, link);
				} else {
					link.send(answer(request, "<Error><Code>NOT_REGISTERED</Code><Info>" + XmlUtils.escapeXML(target) + "</Info></Error>"));
				}
				return;
			}
			String type = request.getAttribute("type");
			String version = versions.get(XmlUtils.getTagValue(request, "Brand") + "/" + XmlUtils.getTagValue(request, "Model"));
			if (type.equals("IS_REGISTERED")) {
				link.send(answer(request, "<Registered>" + devices.containsKey(XmlUtils.getTagValue(request, "Interface")) + "</Registered>"));
			} else if (version == null || !(type.equals("INFO") || type.equals("FILE"))) {
				link.send(answer(request, "<Error><Code>NOT_FOUND</Code><Info>no firmware</Info></Error>"));
			} else if (type.equals("INFO")) {
				link.send(answer(request, "<FirmwareNHK>" + version + "</FirmwareNHK><FirmwareHK>" + version + "</FirmwareHK>"));
			} else {
				ByteArrayOutputStream zip = new ByteArrayOutputStream();
				try (ZipOutputStream out = new ZipOutputStream(zip)) {
					out.putNextEntry(new ZipEntry("firmware.bin"));
					out.write(firmwareImage(XmlUtils.getTagValue(request, "Brand"), XmlUtils.getTagValue(request, "Model"), version));
				}
				link.send(answer(request, "<Type>" + XmlUtils.getTagValue(request, "Type") + "</Type><File>"
						+ Base64.getEncoder().encodeToString(zip.toByteArray()) + "</File>"));
			}
		} catch (Exception e) {
			// not a request
		}
	}

	private static String answer(Element request, String body) {
		return "<Response id=\"" + request.getAttribute("id") + "\" source=\"CLOUD\" target=\"" + XmlUtils.escapeXML(request.getAttribute("source"))
				+ "\" type=\"" + request.getAttribute("type") + "\" protocolType=\"CLOUD\">" + body + "</Response>";
	}
}
