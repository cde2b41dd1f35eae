package com.evsanor.pressreader.android.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves article images and page thumbnails to the article web view over loopback HTTP. The
 * request URL (path and query) is handed to getFile, and the returned file is sent back; a null or
 * missing file gives 404.
 */
public abstract class HttpLocalWebServerImages extends HttpLocalWebServerBase {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Returns the file for a request URL such as "/?artId=1&regid=abc" or "/?page=2&width=100",
     * or null when there is none.
     */
    protected abstract File getFile(String url);

    /**
     * The address image URLs are built on, e.g. "http://127.0.0.1:10000/"; the query is appended
     * after a "?".
     */
    public String getBaseUrl() {
        // mPort comes from the base class. The loopback address is reachable only from the same
        // device.
        return "http://127.0.0.1:" + mPort + "/";
    }

    @Override
    protected void handleRequest(Socket data) {
        InputStream fileStream = null;
        try {
            // ISO-8859-1 maps every byte to one char, so any request line reads without decoding
            // errors. The query stays percent-encoded.
            BufferedReader reader = new BufferedReader(new InputStreamReader(data.getInputStream(), "ISO-8859-1"));

            // request line: "GET /?artId=1&regid=abc HTTP/1.1"
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            // The URL is the request target with its query. A request line with no space gives "".
            String url = parts.length > 1 ? parts[1] : "";

            // the headers are read up to the empty line and not used
            String header;
            // The headers are consumed, so the response is only written after the whole request
            // head has been read. The loop also ends when the client closes the connection.
            while ((header = reader.readLine()) != null && header.length() > 0) {
            }

            OutputStream out = data.getOutputStream();
            File file = getFile(url);
            if (file == null || !file.exists()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                return;
            }

            // The type is chosen only by extension, so anything not ending in ".png" is sent as
            // JPEG.
            String contentType = file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            // Content-Length is the file size at this moment.
            out.write(("HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "Content-Length: " + file.length() + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));

            fileStream = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = fileStream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the file stream is closed here. The socket is left open.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
