/*
 * Packs a generated GPIF text of over 10000 bytes together with a small misc.xml into one GPX byte
 * array, then reads the GPIF back through getGPIFStreamOfGPXFile. The read is done twice, once
 * from a plain byte stream and once from a stream that reports no length and returns at most 1000
 * bytes per read, and both must give back the exact bytes. A copy cut to three fifths of its
 * length must give null instead of a stream.
 */
package com.prilevio.guitarpro.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesystemTest {

	@Test
	public void aScoreOfSeveralClustersReadsBackAndACorruptFileGivesNull() throws Exception {
		StringBuilder text = new StringBuilder("<GPIF>");
		// Notes are added until the text reaches 10000 chars; the fret i * 7 % 24 keeps lines from
		// repeating exactly, e.g. i = 1 gives 7 and i = 4 gives 28 % 24 = 4.
		for (int i = 0; text.length() < 10000; i++) {
			text.append("<Note id=\"").append(i).append("\"><Fret>").append(i * 7 % 24).append("</Fret></Note>\n");
		}
		byte[] gpif = text.append("</GPIF>").toString().getBytes(StandardCharsets.UTF_8);
		// LinkedHashMap keeps the insertion order, so iteration yields misc.xml before score.gpif.
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("misc.xml", "<Misc/>".getBytes(StandardCharsets.UTF_8));
		files.put("score.gpif", gpif);
		Filesystem filesystem = new Filesystem();
		byte[] gpx = filesystem.createGPXFromFiles(files);

		assertArrayEquals(gpif, readAll(filesystem.getGPIFStreamOfGPXFile(new ByteArrayInputStream(gpx))));
		// A network stream tells nothing of its length and hands the file over in pieces.
		InputStream inPieces = new FilterInputStream(new ByteArrayInputStream(gpx)) {
			@Override
			public int available() {
				// Reporting 0 means the reader cannot size its buffers from available() and has to
				// keep reading.
				return 0;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Capping each read at 1000 bytes makes a file of over 10000 bytes arrive in many
				// short pieces.
				return super.read(b, off, Math.min(len, 1000));
			}
		};
		assertArrayEquals(gpif, readAll(filesystem.getGPIFStreamOfGPXFile(inPieces)));

		// For a 10000-byte GPX this keeps the first 6000 bytes.
		byte[] truncated = Arrays.copyOf(gpx, gpx.length * 3 / 5);
		assertNull(filesystem.getGPIFStreamOfGPXFile(new ByteArrayInputStream(truncated)));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends when read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
