/*
 * Returns one line per call, including its terminator, and returns null at end of input. "\r\n", a
 * lone "\r" and a lone "\n" each count as one terminator. The field current holds one character of
 * lookahead between calls, and 256 means none is pending.
 */
package com.fendenex.common.util;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads lines keeping their line terminators.
 */
public class LineReader {
	private int current = 256;
	private BufferedReader br;
	public LineReader(BufferedReader br) {
		this.br = br;
	}

	public String readLine() throws IOException {
		if (current == 256) {
			current = br.read();
		}
		if (current < 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append((char) current);
		if (current == '\r' || current == '\n') {
			/* the line consists only of a line terminator */
		} else {
			while ((current = br.read()) >= 0 && current != '\r' && current != '\n') {
				sb.append((char) current);
			}
			if (current < 0)
				return sb.toString();
			sb.append((char) current);
		}
		// A character after '\r' that is not '\n' stays in current and starts the next line, so
		// "a\rb" gives "a\r" and then "b".
		if (current == '\r') {
			current = br.read();
			if (current != '\n') {
				return sb.toString();
			}
			sb.append('\n');
		}
		current = 256;
		return sb.toString();
	}

	public void close() throws IOException {
		if (br != null)
			br.close();
	}
}
