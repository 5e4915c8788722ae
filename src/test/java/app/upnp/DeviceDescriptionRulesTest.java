/*
 * Parses two minimal MediaRenderer descriptions that differ only in UDN and friendly name, and
 * checks that they give distinct devices carrying the name and the AVTransport service. Also
 * checks that a Resource without a set MIME type takes it from its protocol info.
 */
package app.upnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.didl.Resource;
import app.media.renderer.DidlImageFlags;
import app.upnp2.Folder;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DeviceDescriptionRulesTest {

	private static Document description(String udn, String name) throws Exception {
		// name and udn are spliced into the XML unescaped, so the test values must be XML-safe
		// text.
		String xml = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + name + "</friendlyName>"
				+ "<UDN>" + udn + "</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/avt.xml</SCPDURL>"
				+ "<controlURL>/avt/control</controlURL><eventSubURL>/avt/event</eventSubURL></service></serviceList></device></root>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed because the root declares the device-1-0 default namespace, which every element
		// then carries.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void renderersFromDifferentDescriptionsAreDifferentDevices() throws Exception {
		// Both devices share this location, so any difference between them must come from the
		// description contents.
		URL location = new URL("http://127.0.0.1:49152/description.xml");
		Folder tv = DeviceXmlParser.parseFullDevice(description("uuid:tv", "Living room TV"), location, "urn:schemas-upnp-org:device:MediaRenderer:1");
		Folder speaker = DeviceXmlParser.parseFullDevice(description("uuid:speaker", "Speaker"), location, "urn:schemas-upnp-org:device:MediaRenderer:1");

		assertTrue(tv instanceof DidlImageFlags);
		assertEquals("Living room TV", tv.getName());
		assertEquals(ServiceType.AVTransport, tv.getService(ServiceType.AVTransport).getServiceType());
		// Same location and device type, so only the UDN and the name can tell the two apart.
		assertNotEquals(tv, speaker);
	}

	@Test
	void mimeTypeComesFromProtocolInfoWhenNoneIsSet() {
		Resource resource = new Resource();
		// The third protocol-info field is "video/mp4;codecs=avc1", and the expected type is
		// "video/mp4", so the parameters after ';' are dropped.
		resource.setProtocolInfo("http-get:*:video/mp4;codecs=avc1:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520");
		assertEquals("video/mp4", resource.getMimeType());
	}
}
