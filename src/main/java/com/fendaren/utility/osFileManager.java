/*
 * Reads, writes, deletes and lists text files under a folder of the external storage, always
 * building the path through GetFile. Text goes in and out as UTF-8, so a file written here reads
 * back unchanged. The mail method writes its file to the storage root by the same route and hands
 * a file URI to a chooser.
 */
package com.fendaren.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Text files in folders of the external storage.
 */
public class osFileManager {
	static File GetFile(String folder, String fileName) {
		// An empty part drops out of the path. GetFile(folder, "") is the folder itself, and
		// GetFile("", name) lies directly in the storage root.
		return new File(new File(Environment.getExternalStorageDirectory(), folder), fileName);
	}

	public static void WriteTextFile(Context context, String folder, String fileName, String text) {
		File file = GetFile(folder, fileName);
		// Missing folders are made first; if that fails, the error surfaces only as the
		// IOException below.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			// Errors are printed and swallowed, so the caller gets no sign that nothing was
			// written.
			e.printStackTrace();
		}
	}

	public static String ReadTextFile(Context context, String folder, String fileName) throws IOException {
		FileInputStream in = new FileInputStream(GetFile(folder, fileName));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the file, which ends the loop; the buffer is never empty,
		// so a count of 0 does not occur.
		for (int n; (n = in.read(buffer)) > 0;)
			text.write(buffer, 0, n);
		in.close();
		return text.toString("UTF-8");
	}

	public static void DeleteTextFile(Context context, String folder, String fileName) {
		GetFile(folder, fileName).delete();
	}

	// The names in the folder that match a filter in which * stands for any text, sorted.
	public static ArrayList<String> GetFilesInDirectory(Context context, String folder, String filter) {
		ArrayList<String> files = new ArrayList<String>();
		// list returns null when the folder is missing, which leaves the result empty.
		String[] names = GetFile(folder, "").list();
		// The filter is quoted as literal text, and each * closes the quote, matches anything and
		// reopens it. For example, *.kml becomes \Q\E.*\Q.kml\E, which matches field.kml but not
		// field.txt.
		String regex = ("\\Q" + filter + "\\E").replace("*", "\\E.*\\Q");
		if (names != null)
			for (String name : names)
				if (name.matches(regex))
					files.add(name);
		// This is plain String order, so upper-case names sort before lower-case ones.
		Collections.sort(files);
		return files;
	}

	// Writes the text to fileName in the external storage and offers it to a mail app.
	public static void SendEMailWithTextFile(Context context, String fileName, String text, String subject,
		String body, String to) {
		WriteTextFile(context, "", fileName, text);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(GetFile("", fileName)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// An empty address adds no recipient to the intent.
		if (to.length() > 0)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		context.startActivity(Intent.createChooser(intent, subject));
	}
}
