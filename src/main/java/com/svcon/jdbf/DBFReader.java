/*
 * Parses a dBase table from a stream: the constructor reads the header and the field descriptors,
 * then buffers the first live record. nextRecord returns the buffered record and reads ahead, so
 * hasNextRecord only tests the buffer. The types, lengths and decimals lists are parallel, with
 * one entry per field in record order, and drive both the slicing of a record and the conversion
 * of its values.
 */
package com.svcon.jdbf;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a dBase III table. Character fields come as trimmed Strings, numeric
 * fields as Long without decimals and Double with them, logical fields as Boolean, blank numbers
 * as null, anything else as the trimmed text. Deleted records are skipped.
 */
public class DBFReader {
	private final DataInputStream stream;
	private final List<Character> types = new ArrayList<Character>();
	private final List<Integer> lengths = new ArrayList<Integer>();
	private final List<Integer> decimals = new ArrayList<Integer>();
	private final int recordLength;
	private int recordsLeft;
	private byte[] nextRecord;

	public DBFReader(InputStream in) throws JDBFException {
		try {
			stream = new DataInputStream(new BufferedInputStream(in));
			byte[] header = new byte[32];
			stream.readFully(header);
			recordsLeft = littleEndian(header, 4, 4);
			int headerLength = littleEndian(header, 8, 2);
			recordLength = littleEndian(header, 10, 2);
			int read = 32;
			int first;
			// Descriptors are 32 bytes each and the list ends at a 0x0D byte; the first byte is
			// read alone to test for it.
			while ((first = stream.readUnsignedByte()) != 0x0D) {
				byte[] field = new byte[32];
				field[0] = (byte) first;
				stream.readFully(field, 1, 31);
				types.add((char) field[11]);
				lengths.add(field[16] & 0xFF);
				decimals.add(field[17] & 0xFF);
				read += 32;
			}
			// read counts the header and the descriptors, and the 1 is the terminator already
			// consumed; with 3 fields read is 128, so a header length of 129 skips nothing.
			stream.skipBytes(headerLength - read - 1);
			readAhead();
		} catch (IOException e) {
			throw new JDBFException(e);
		}
	}

	/**
	 * Assembles count bytes low byte first: bytes 0x10, 0x02 give 0x0210, which is 528.
	 */
	private static int littleEndian(byte[] bytes, int offset, int count) {
		int value = 0;
		for (int i = count - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	private void readAhead() throws IOException {
		nextRecord = null;
		while (recordsLeft > 0) {
			int flag = stream.read();
			// A -1 or a 0x1A end-of-file byte stops early and leaves nextRecord null.
			if (flag == -1 || flag == 0x1A) {
				return;
			}
			// The flag byte is already read, hence recordLength - 1; records flagged '*' still
			// count down recordsLeft but are dropped.
			byte[] record = new byte[recordLength - 1];
			stream.readFully(record);
			recordsLeft--;
			if (flag != '*') {
				nextRecord = record;
				return;
			}
		}
	}

	public boolean hasNextRecord() {
		return nextRecord != null;
	}

	public Object[] nextRecord() throws JDBFException {
		if (nextRecord == null) {
			throw new JDBFException("No more records");
		}
		byte[] record = nextRecord;
		Object[] values = new Object[types.size()];
		int offset = 0;
		try {
			// Moving on first means a record that fails to parse is not read again.
			readAhead();
			for (int i = 0; i < values.length; i++) {
				// ISO-8859-1 maps each byte to one char, so byte lengths line up with text;
				// lengths 10 and 5 place field two at bytes 10 to 14.
				String text = new String(record, offset, lengths.get(i), StandardCharsets.ISO_8859_1).trim();
				offset += lengths.get(i);
				values[i] = value(types.get(i), decimals.get(i), text);
			}
		} catch (NumberFormatException e) {
			throw new JDBFException("Bad number in field: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new JDBFException(e);
		}
		return values;
	}

	private static Object value(char type, int decimals, String text) {
		switch (type) {
			case 'N':
			case 'F':
				if (text.isEmpty()) {
					return null;
				}
				// '42' with zero decimals gives Long 42; '1.5' with zero decimals makes
				// Long.valueOf throw, which is reported as JDBFException.
				return decimals == 0 ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
			case 'L':
				// A first char of T, t, Y or y gives true, '?' or blank gives null, and anything
				// else gives false.
				return text.isEmpty() || text.equals("?") ? null : "TtYy".indexOf(text.charAt(0)) >= 0;
			default:
				return text;
		}
	}

	public void close() throws JDBFException {
		try {
			stream.close();
		} catch (IOException e) {
			throw new JDBFException(e);
		}
	}
}
