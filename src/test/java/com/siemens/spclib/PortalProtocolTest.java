package com.siemens.spclib;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.FleXMLMessage;
import com.siemens.spclib.model.SendCommandResponseTask;
import com.siemens.spclib.model.SendCommandTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.zip.CRC32;

/** The rules the portal jobs rest on: the FleXML frame, RESULT codes, RESULT 77, and chaining. */
public class PortalProtocolTest extends PortalTestCase {

    @Test
    public void flexmlFrames() {
        String xml = "<CMD_X A=\"1\" />";
        byte[] binary = {7, 0, 8, 9};
        FleXMLMessage request = new FleXMLMessage();
        request.setXmlData(xml.getBytes(UTF_8));
        request.setBinaryData(binary);
        request.encode();
        String frame = new String(request.requestData, ISO_8859_1);
        String header = frame.substring(0, frame.indexOf(0));
        assertEquals(String.format("<FLEXML XML_COMPRESS=\"2\" XML_CLEN=\"%d\" XML_LEN=\"%d\" XML_CRC=\"%d\" BIN_LEN=\"4\" BIN_CRC=\"%d\" />",
                request.requestData.length - header.length() - 2 - binary.length, xml.length(), crc(xml.getBytes(UTF_8)), crc(binary)), header);

        // decoding gunzips the XML and splits off the binary part
        FleXMLMessage decoded = new FleXMLMessage();
        decoded.setResponseData(request.requestData);
        decoded.decode();
        assertEquals(xml, new String(decoded.getXmlData(), UTF_8));
        assertArrayEquals(binary, decoded.getBinaryData());

        // any XML_COMPRESS but 2 is plain XML
        String plain = "<R RESULT=\"0\"/>";
        byte[] data = ("<FLEXML XML_COMPRESS=\"0\" XML_CLEN=\"15\" XML_LEN=\"15\" XML_CRC=\"" + crc(plain.getBytes(UTF_8))
                + "\" BIN_LEN=\"2\" BIN_CRC=\"0\" />\0" + plain + "\0\u0001\u0002").getBytes(ISO_8859_1);
        decoded = new FleXMLMessage();
        decoded.setResponseData(data);
        decoded.decode();
        assertEquals(plain, new String(decoded.getXmlData(), UTF_8));
        assertArrayEquals(new byte[] {1, 2}, decoded.getBinaryData());
    }

    @Test
    public void resultCodes() {
        for (String ok : new String[] {"0", "1", "65", "306"}) {
            assertTrue(ok, answer("RESULT=\"" + ok + "\"", "<CMD_GET_PANELS_FOR_SERVER_USER />"));
            assertEquals("s1", portal().sessionId);
        }
        assertFalse(answer("RESULT=\"2\"", "<CMD_GET_PANELS_FOR_SERVER_USER />"));
        assertNull(portal().sessionId);
        assertEquals("Request failed\n(" + string(R.string.str_ret_error_2) + ")", lastError().getStringExtra("ModelErrorMessage"));
        assertFalse(answer("", "<CMD_GET_PANELS_FOR_SERVER_USER />"));

        // 54 on the panel list also forgets the password
        portal().setPassword("secret");
        portal().refreshKey = "panels";
        assertFalse(answer("RESULT=\"54\"", "<CMD_GET_PANELS_FOR_SERVER_USER />"));
        assertNull(portal().getPassword());
    }

    @Test
    public void areaRefusedAsksForReasons() {
        answer("RESULT=\"77\"", "<CMD_ZONE_CONTROL ZONE_ID=\"3\" ACTION=\"0\" />");
        assertFalse(lastError().hasExtra("ModelNegativeButtonTitle"));

        String command = "<FLEXML_SERVER_CMD VER=\"1.0\"><CMD_AREA_CHANGE_MODE AREA_ID=\"2\" MODE=\"3\" /></FLEXML_SERVER_CMD>";
        answer("RESULT=\"77\"", command);
        assertEquals(string(R.string.str_ret_error_77), lastError().getStringExtra("ModelErrorMessage"));
        assertEquals(string(R.string.str_reasons), lastError().getStringExtra("ModelPositiveButtonTitle"));
        assertEquals(string(R.string.str_ok), lastError().getStringExtra("ModelNegativeButtonTitle"));
        reply(false);
        reply(true);
        assertNull(portal().refreshArgument);

        answer("RESULT=\"77\"", command);
        reply(true);
        assertEquals(command.replace("CMD_AREA_CHANGE_MODE", "CMD_GET_AREA_CHANGE_MODE_STATUS"), portal().refreshArgument);
    }

    @Test
    public void chaining() throws Exception {
        startLoggedIn("anna", "anna1234");
        portal().setCurrentPanel(portal().panelWithId("100001"));
        AppModel.getInstance().setCurrentModel(portal());
        portal().refresh("sitePages");
        portal().refresh("logPages");
        waitForPortal();
        assertEquals(2, portal().getAreas().size());
        assertEquals(1, portal().getVzones().size());
        assertEquals(2, portal().getCams().size());
        assertNotNull(portal().getLogs().get("systemLog"));
        assertNotNull(portal().getLogs().get("accessLog"));

        // an error ends the chain; the next refresh logs in first, then goes on with its own key
        stub.state().sessions.clear();
        portal().getPanels().clear();
        portal().refresh("panels");
        waitForPortal();
        assertNull(portal().sessionId);
        assertTrue(portal().getPanels().isEmpty());
        portal().refresh("panels");
        waitForPortal();
        assertEquals(1, stub.state().sessions.size());
        assertEquals(2, portal().getPanels().size());
    }

    /** Runs the app's reply handling on a reply with these root attributes; true on success. */
    static boolean answer(String attributes, String command) {
        portal().sessionId = "s1";
        boolean[] success = {false};
        SendCommandTask task = new SendCommandTask(portal(), null, 0, "Request failed", command,
                (ok, reply) -> success[0] = ok);
        FleXMLMessage reply = new FleXMLMessage();
        reply.setXmlData(("<FLEXML_SERVER_REPLY " + attributes + " />").getBytes(UTF_8));
        reply.encode();
        new SendCommandResponseTask(task, reply.requestData).run();
        idle(0);
        return success[0];
    }

    /** The user's answer to the model's last question (the dialog's reply broadcast). */
    static void reply(boolean positive) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("ModelErrorReplyNotification").putExtra("ModelButtonIsPositive", positive));
        idle(0);
    }

    static Intent lastError() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals("ModelErrorNotification")) {
                return sent.get(i);
            }
        }
        return null;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
