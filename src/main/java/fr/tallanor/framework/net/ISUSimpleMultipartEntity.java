package fr.tallanor.framework.net;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Corps multipart/form-data : des champs texte (UTF-8) et des fichiers (envoyés tels quels en
 * application/octet-stream, avec leur nom). Les parties sont écrites dans l'ordre d'ajout; les
 * fichiers sont lus au moment de l'écriture.
 */
public class ISUSimpleMultipartEntity implements HttpEntity {

	private static final String CRLF = "\r\n";
	private static final char[] BOUNDARY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
			.toCharArray();

	private final String boundary;
	private final List<Part> parts;

	/**
	 * Une partie : ses en-têtes, puis soit un texte, soit un fichier.
	 */
	private static class Part {
		byte[] headers;
		byte[] value;
		File file;

		long getLength() {
			return headers.length + (file != null ? file.length() : value.length) + CRLF.length();
		}
	}

	public ISUSimpleMultipartEntity() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder("----ISUBoundary");
		for (int i = 0; i < 24; i++) {
			sb.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
		}
		boundary = sb.toString();
		parts = new ArrayList<Part>();
	}

	public void addPart(String name, String value) {
		Part part = new Part();
		part.headers = utf8("--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + quote(name) + "\"" + CRLF
				+ CRLF);
		part.value = utf8(value == null ? "" : value);
		parts.add(part);
	}

	public void addPart(String name, File file) {
		Part part = new Part();
		part.headers = utf8("--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + quote(name) + "\"; filename=\""
				+ quote(file.getName()) + "\"" + CRLF
				+ "Content-Type: application/octet-stream" + CRLF
				+ "Content-Transfer-Encoding: binary" + CRLF
				+ CRLF);
		part.file = file;
		parts.add(part);
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	@Override
	public long getContentLength() {
		long length = 0;
		for (Part part : parts) {
			length += part.getLength();
		}
		return length + closingLine().length;
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		byte[] crlf = utf8(CRLF);
		for (Part part : parts) {
			out.write(part.headers);
			if (part.file != null) {
				InputStream in = new FileInputStream(part.file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			} else {
				out.write(part.value);
			}
			out.write(crlf);
		}
		out.write(closingLine());
		out.flush();
	}

	private byte[] closingLine() {
		return utf8("--" + boundary + "--" + CRLF);
	}

	/**
	 * Les guillemets et les fins de ligne ne peuvent pas figurer tels quels dans un en-tête.
	 */
	private static String quote(String text) {
		return text.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
	}

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
