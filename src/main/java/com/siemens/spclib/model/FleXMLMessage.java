package com.siemens.spclib.model;

import android.util.Log;

import com.siemens.spclib.utils.GzipUtils;
import com.siemens.spclib.utils.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

/**
 * Decodes FleXML responses and encodes FleXML requests.
 */
public class FleXMLMessage {

	/**
	 * Encoded data, possibly containing headers and compressed sections.
	 * Once this is set properly, then decode() parses all these headers
	 * and sections into their own byte arrays.
	 */
	public byte responseData[];

	/**
	 * Message layout: UTF-8 XML header, a 0 byte, XML data (gzip when XML_COMPRESS is 2), a 0
	 * byte, then optional binary data.
	 */
	public byte headerData[];
	public byte xmlData[];
	public byte binaryData[];
	
	public int xmlCompression;
	public int xmlCompressedLength;
	public int xmlLength;
	public int binaryLength;
	public long xmlCrc;
	public long binaryCrc;
	public CRC32 crc = new CRC32();
	
	// -------------------------------------------------------------------------------------
	// encoded output from encode() - requestData is ready to send
	
	public byte[] requestData;

	// -------------------------------------------------------------------------------------
	
	public void log(String text) {
	}
	
	public byte[] getBinaryData() {
		return binaryData;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public byte[] getXmlData() {
		return xmlData;
	}

	/**
	 * Set the uncompressed binary data that needs to be sent to the device.
	 * @param binaryData
	 */
	public void setBinaryData(byte[] binaryData) {
		this.binaryData = binaryData;
	}

	/**
	 * Set the response data received from the device.
	 * @param responseData
	 */
	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}

	/**
	 * Set the uncompressed xml data that needs to be sent to the device along with
	 * any binary data.
	 * @param xmlData
	 */
	public void setXmlData(byte[] xmlData) {
		this.xmlData = xmlData;
	}

	/**
	 * Parse the headerData remaining data vars based on its contents.
	 */
	public final void parseHeader() {
						
		// A missing attribute or bad number stops parsing at that attribute. The fields before it
		// are updated, the rest keep their previous values, and the error is only logged.
		String header = new String(headerData, Charset.forName("UTF-8"));
		Document doc;
		try {
			doc = XmlUtils.loadXMLFromByteArray(headerData);
			NamedNodeMap attributes = doc.getFirstChild().getAttributes();
			xmlCompression = Integer.parseInt(attributes.getNamedItem("XML_COMPRESS").getTextContent());
			xmlCompressedLength = Integer.parseInt(attributes.getNamedItem("XML_CLEN").getTextContent());
			xmlLength = Integer.parseInt(attributes.getNamedItem("XML_LEN").getTextContent());
			binaryLength = Integer.parseInt(attributes.getNamedItem("BIN_LEN").getTextContent());
			xmlCrc = Long.parseLong(attributes.getNamedItem("XML_CRC").getTextContent());
			binaryCrc = Long.parseLong(attributes.getNamedItem("BIN_CRC").getTextContent());
		} catch (Exception ex) {
			Log.e("SPC","Parsing FleXML header failed with exception " + ex);
		} 
		
	}

	public void decode() {

		// The header ends at the first 0 byte. If there is no 0 byte, decode returns and leaves
		// all fields unchanged.
		int headerDataIndex = -1;
		for (int i=0; i < responseData.length; ++i) {
			if ((responseData[i] == 0) && (headerDataIndex < 0)) {
				// found end of header
				headerDataIndex = i;
			}
		}
		if (headerDataIndex < 0) {
			return;
		}
		// extract header
		byte[] responseHeader = new byte[headerDataIndex];
		System.arraycopy(responseData, 0, responseHeader, 0, responseHeader.length);
		headerData = responseHeader;
		parseHeader();
        
		// XML_CLEN must fit between the header separator and the end of the data, or the copy
		// below would overrun.
		if (xmlCompressedLength < 0 || xmlCompressedLength > responseData.length - headerDataIndex - 1) {
			Log.e("SPC", "Error in decoding FleXML: XML_CLEN value (" + xmlCompressedLength + ") does not fit response data length (" + responseData.length + ")");
			return;
		}
		int xmlDataIndex = headerDataIndex + xmlCompressedLength + 1;
		xmlData = new byte[xmlCompressedLength];			
		System.arraycopy(responseData, headerDataIndex + 1, xmlData, 0, xmlCompressedLength);
		// Example: a 10-byte header, separator, 20 XML bytes, separator and 5 binary bytes give a
		// length of 37. Then headerDataIndex is 10, xmlDataIndex is 31 and binaryLength is 37 - 31
		// - 1 = 5. With no binary bytes, binaryData stays null.
		int binaryLength = responseData.length - xmlDataIndex - 1;
		if (binaryLength > 0) {
			binaryData = new byte[binaryLength];
			System.arraycopy(responseData, xmlDataIndex + 1, binaryData, 0, binaryLength);
		}

		if (xmlCompression == 2) {
			byte[] nonCompressedData = GzipUtils.decompress(xmlData);
			// If decompression fails, xmlData keeps the compressed bytes and xmlCompression stays
			// 2.
			if (nonCompressedData != null) {
				xmlData = nonCompressedData;
				xmlCompression = 0;
			}
		}
		if (binaryData != null && binaryData.length != this.binaryLength) {
			Log.e("SPC", "Warning in decoding FleXML: Length of binary data block (" + binaryData.length + ") different than BIN_LEN value (" + this.binaryLength + ")");
		}
		
		// XML_CRC covers the uncompressed XML, so it is checked after decompression. As with
		// BIN_LEN, a mismatch is only logged and the data is kept.
		crc.reset();
		crc.update(xmlData);
		long xmlDataCrc = crc.getValue();
		if (xmlCrc != xmlDataCrc) {
			Log.e("SPC", "Warning in decoding FleXML: CRC of xml data block (" + xmlDataCrc + ") different than XML_CRC value (" + xmlCrc + ")");
		}
		
		if (binaryData != null) {
			crc.reset();
			crc.update(binaryData);
			long binaryDataCrc = crc.getValue();
			if (binaryCrc != binaryDataCrc) {
				Log.e("SPC", "Warning in decoding FleXML: CRC of binary data block (" + binaryDataCrc + ") different than BIN_CRC value (" + binaryCrc + ")");
			}
		}
	}
		
	/**
	 * Encode the XML data to be sent to the device, compressing it and adding a proper
	 * header to the message, then saving the complete encoded data in requestData.
	 */
	public void encode() {

		xmlCompression = 2;		// always use gzip compression
		xmlCompressedLength = xmlData.length;
		xmlLength = xmlData.length;

		// The CRC is taken before compression, matching what decode() checks after decompressing.
		crc.reset();
		crc.update(xmlData);
		long xmlDataCrc = crc.getValue();
				
		if (xmlCompression == 2) {
			byte[] compressedData = GzipUtils.compress(xmlData);
			if (compressedData != null) {
				xmlCompressedLength = compressedData.length;
				// After this, xmlData holds the gzip bytes rather than the text passed to
				// setXmlData().
				xmlData = compressedData;
			}
		}
		
		int binaryDataLength = 0;
		long binaryDataCrc = 0;
		if (binaryData != null) {
			binaryDataLength = binaryData.length;
			crc.reset();
			crc.update(binaryData);
			binaryDataCrc = crc.getValue();
		}

		String headerString = String.format("<FLEXML XML_COMPRESS=\"%d\" XML_CLEN=\"%d\" XML_LEN=\"%d\" XML_CRC=\"%d\" BIN_LEN=\"%d\" BIN_CRC=\"%d\" />", 
            xmlCompression,
            xmlCompressedLength,
            xmlLength,
            xmlDataCrc,
            binaryDataLength,
            binaryDataCrc);

		headerData = headerString.getBytes(Charset.forName("UTF-8"));
				
		requestData = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			// The second separator is written even without binary data, so decode() always finds
			// the XML section terminated.
			byte[] nullByte = {0};				// \0
			byteStream.write(headerData);		// header
			byteStream.write(nullByte);
			byteStream.write(xmlData);			// xmlData
			byteStream.write(nullByte);
			if (binaryData != null) {
				byteStream.write(binaryData);
			}
			requestData = byteStream.toByteArray();
		} catch (IOException ex) {
			Log.e("SPC", "Encoding FleXML message failed with exception " + ex);
		}
	}
}
