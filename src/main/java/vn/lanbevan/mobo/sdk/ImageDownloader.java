/*
 * Downloads an image with a plain HTTP GET and decodes it into a Bitmap, returning null for a
 * rejected URL or any failure.
 */
package vn.lanbevan.mobo.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {

	public static Bitmap downloadBitmap(String httpUrl) {
		Bitmap bitmap = null;

		// Only strings starting with "http" pass, which covers http and https. Anything else
		// returns null without a network call.
		if (httpUrl == null || "".equals(httpUrl) || !httpUrl.startsWith("http")) {
			return null;
		}

		HttpURLConnection conn = null;
		try {
			URL url = new URL(httpUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);
			// Read from the connection. Default is true.
			conn.setDoInput(true);

			conn.setRequestMethod("GET");
			conn.connect();

			InputStream inputStream = conn.getInputStream();
			DataInputStream dataInStream = new DataInputStream(inputStream);

			// Read the whole body; available() only reports buffered bytes
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Reads until end of stream in 4096-byte chunks; a 10000-byte body, for example, takes
			// at least three reads.
			while ((count = dataInStream.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			byte[] imageData = output.toByteArray();

			// decodeByteArray yields null when the bytes are not a decodable image, so callers
			// must check the result.
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

		} catch (Exception e) {	
			bitmap = null;
			if (conn != null) {
				conn.disconnect();
			}
		}

		return bitmap;
	}
}
