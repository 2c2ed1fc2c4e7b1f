package io.macaw.commons.net.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Provides utility methods for Http {@link InputStream Response} handling
 *
 */
public class ResponseReader {

  /**
   * Gets the String representation of the {@link InputStream Response}
   * @param response {@link InputStream} to read
   * @return String representation of the response
   * @throws IOException if cannot read {@link InputStream response} stream
   */
  public static String readAsString (InputStream response) throws IOException {

    // Delegates with a null charset, so the platform default decodes the stream.
    return readAsString(response, null);

  }

  /**
   * Gets the String representation of the {@link InputStream Response}
   * @param response {@link InputStream} to read
   * @param charset {@link Charset} to use to decode {@link InputStream response} stream
   * @return String representation of the response
   * @throws IOException if cannot read {@link InputStream response} stream
   */
  public static String readAsString (InputStream response, Charset charset) throws IOException {

    // A null charset falls back to the platform default charset, so the decoded text can differ
    // between machines. The try-with-resources closes the reader, which also closes the caller's
    // response stream, even when reading fails.
    try (final Reader in = charset == null ? new InputStreamReader(response) : new InputStreamReader(response, charset)) {

      // Reads until end of stream and buffers the whole body in memory.
      return IOUtils.toString(in);

    }

  }	



}
