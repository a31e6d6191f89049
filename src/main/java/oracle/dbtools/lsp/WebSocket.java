package oracle.dbtools.lsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebSocket {
	public static Logger LOG = Logger.getLogger("main");
	public static final String secKey = "Sec-WebSocket-Key";

	public static final String ping = "ping";
	public static final String pong = "pong";
	public static final String ignore = "ignore";
	public static final String ignoreAndPause = "ignorignoreAndPause";
	public static final String closeFrame = "closeFrame";
	byte[] first2 = new byte[2];
	byte[] key = null;

	/**
	 * Used for removing WebSocket-headers.
	 * 
	 * Reads one frame and returns its unmasked payload, or one of the marker
	 * strings for control frames.
	 * 
	 * Frame layout: FIN, RSV1-3, opcode (4 bits); MASK bit, payload len (7 bits);
	 * extended payload length (0, 2 or 8 bytes); masking key (4 bytes, if MASK
	 * set); payload data.
	 * 
	 * if payload len == 126, then extended payload length is an unsigned 16-bit integer
	 * 
	 * if payload len == 127, then extended payload length is an unsigned 64-bit integer
	 * 
	 * if payload len < 126, then it is the data length itself
	 */
	public String unframe(final InputStream client) {

		try {
			byte[] first2 = new byte[2];
			int read = client.readNBytes(first2, 0, first2.length);

			if (read == -1) { // end of stream. No data has been read.
				return ignoreAndPause;
			}
			// readNBytes returns fewer bytes than asked only at end of stream, so 0 means the peer
			// closed between frames.
			if (read == 0) {
				return ignoreAndPause;
			}

			// One byte means the stream ended inside a frame header.
			if (read != 2) {
				String msg = 2 + " != " + read;
				throw new AssertionError(msg);
			}

			// Masking with 0xff undoes sign extension before shifting; 0x81 gives FIN=1, opcode=1.
			int zeroth = first2[0] & 0xff;
			int FIN = zeroth >> 7;
			int opcode = zeroth & 0xF;

			int first = first2[1] & 0xff;
			int maskBit = first >> 7;
			int dataLength = first & 127;

			System.out.println("FIN=" + FIN + ", opcode=" + opcode + ", maskBit=" + maskBit + ", dataLength="
					+ dataLength);

			// The mask key starts after the 2 header bytes plus 0, 2 or 8 extended length bytes.
			int indexFirstMask = 2;
			if (dataLength == 126) {
				indexFirstMask = 4;
			} else if (dataLength == 127) {
				indexFirstMask = 10;
			}

			byte[] second = new byte[indexFirstMask - 2];
			if (2 < indexFirstMask) { // if dataLength < 126 then skip this
				read = client.readNBytes(second, 0, indexFirstMask - 2);
				if (read != indexFirstMask - 2) {
					throw new AssertionError("read=" + read + " != " + (indexFirstMask - 2));
				}
			}

			int msgLen = 0;
			for (int i = 0; i < second.length; ++i) {
				// Big-endian: extended bytes 0x01 0x2C give 256 + 44 = 300.
				msgLen += (second[i] & 0xff) << (8 * (second.length - 1 - i));
			}
			if (msgLen == 0) {
				// Without extended bytes the 7-bit length is the payload length.
				msgLen = dataLength;
			}

			System.out.println("msgLen=" + msgLen);

			if (maskBit == 1) {
				// 4 bytes after the extended payload length,
				// used for XORing the payload
				key = new byte[4];
				read = client.readNBytes(key, 0, 4);
				if (read != 4) {
					throw new AssertionError("4 != " + read);
				}
			}

			// Empty control frames return before reading a payload: close -> closeFrame, ping (9)
			// -> pong so the caller answers, anything else -> ignore.
			if (msgLen == 0) {
				if (opcode == 8) {
					return closeFrame;
				}
				if (opcode == 9) {
					return pong;
				}
				return ignore;
			}

			byte[] encoded = new byte[msgLen];
			read = client.readNBytes(encoded, 0, msgLen);
			if (read != msgLen) {
				throw new AssertionError("read = " + read + " != " + msgLen);
			}

			// New buffer for decoded message
			byte[] decoded = new byte[msgLen];
			for (int i = 0; i < encoded.length; i++) {

				int b = encoded[i];
				if (maskBit == 1) {
					// Each payload byte is XORed with mask key byte i mod 4.
					b ^= key[i % 4];
				}

				decoded[i] = (byte) b;
			}

			String ret = new String(decoded);

			// Opcodes are checked only after the payload is read, so a control frame's payload is
			// consumed and the next read starts at a frame header.
			if (opcode == 9) {
				return pong;
			}
			if (opcode == 10) { //pong
				return ignore;
			}

			if (opcode == 8) {
				return closeFrame;
			}

			return ret;
		} catch (IOException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new LSP.EndOfStream();
		}
	}

	/**
	 * Writes messageText to the client as a single unmasked text frame
	 * (FIN set, opcode 0x01, no extensions).
	 */
	public void writeClient(final OutputStream client, String messageText) throws IOException {
		int FIN = 1;
		int opcode = 0x01;
		int maskBit = 0;

		byte[] messageBytes = messageText.getBytes(LSP.UTF_8);

		byte[] payloadLen;
		// Length encoding: under 126 it fits the 7 bits; under 65536 it is marker 126 plus 2
		// bytes; else marker 127 plus 8 bytes. 300 bytes gives 126, 0x01, 0x2C.
		if (messageBytes.length < 126) {
			payloadLen = new byte[1];
			payloadLen[0] = (byte) (messageBytes.length + (maskBit == 0 ? 0 : 128));
		} else if (messageBytes.length < 65536) {
			payloadLen = new byte[3];
			payloadLen[0] = (byte) (126 + (maskBit == 0 ? 0 : 128));
			payloadLen[1] = (byte) (messageBytes.length >> 8);
			payloadLen[2] = (byte) messageBytes.length;
		} else {
			// 64-bit extended payload length
			payloadLen = new byte[9];
			payloadLen[0] = (byte) (127 + (maskBit == 0 ? 0 : 128));
			for (int i = 1; i < 9; i++) {
				payloadLen[i] = (byte) (((long) messageBytes.length) >> (8 * (8 - i)));
			}
		}

		// maskBit is 0 here, so keyLen is 0 and no key bytes are written.
		int keyLen = (1 == maskBit) ? 4 : 0;

		// masks are only really used for data from client to server
		byte[] out = new byte[1 + payloadLen.length + keyLen + messageBytes.length];
		// (1 << 7) + 1 = 0x81: final text frame.
		out[0] = (byte) ((FIN << 7) + opcode);
		for (int i = 0; i < payloadLen.length; i++) {
			out[i + 1] = payloadLen[i];
		}
		for (int i = 0; i < keyLen; i++) {
			out[i + 1 + payloadLen.length] = key[i];
		}

		for (int i = 0; i < messageBytes.length; i++) {
			int b = messageBytes[i];
			out[i + 1 + payloadLen.length + keyLen] = (byte) b;
		}
		System.out.println(java.util.Arrays.toString(payloadLen) + "    out.length=" + out.length);
		client.write(out);

	}

	/**
	 * Confirm the upgrade to WebSockets
	 * 
	 * Timing: this is called by server before sending anything.
	 */
	public static void upgrade(String token, OutputStream send) throws IOException, NoSuchAlgorithmException {

		// token is the whole header line; skipping the name plus the colon and trimming leaves the
		// client key. The accept value is base64(SHA-1(key + the fixed WebSocket GUID)).
		byte[] response = ("HTTP/1.1 101 Switching Protocols\r\n" + "Connection: Upgrade\r\n" + "Upgrade: websocket\r\n"
				+ "Sec-WebSocket-Accept: "
				+ Base64.getEncoder()
						.encodeToString(MessageDigest.getInstance("SHA-1")
								.digest((token.substring((secKey).length() + 1).trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
										.getBytes("UTF-8")))
				+ "\r\n\r\n").getBytes("UTF-8");
		send.write(response, 0, response.length);
	}

	/**
	 * Sends a pong frame.
	 * 
	 * @param send - stream to the client
	 * @throws IOException
	 */
	public void pong(OutputStream send) throws IOException {

		byte[] response = new byte[2];
		// 0x8a: FIN set, opcode 10 (pong).
		int unsigned = 0x8a;

		int opcode = unsigned & 0xF;

		System.out.println("pong:  FIN=" + (unsigned >> 7) + ", opcode=" + opcode);

		response[0] = (byte) unsigned;
		response[1] = first2[1];
		send.write(response, 0, response.length);
	}

}
