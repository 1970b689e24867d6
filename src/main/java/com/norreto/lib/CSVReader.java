package com.norreto.lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a UTF-8 CSV file from res/raw. The first line names the columns and is skipped, and so
 * are empty lines.
 */
public class CSVReader {
	public static List<String[]> read(Context context, int rawId) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		InputStream is = context.getResources().openRawResource(rawId);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try {
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) continue;
				rows.add(line.split(",", -1));
			}
		} finally {
			reader.close();
		}
		return rows;
	}
}
