/*
 * Captures everything written to a response as text instead of sending it to the client, so the
 * caller can read the rendered output afterward. Output goes through getWriter into one shared
 * StringWriter, and toString returns the accumulated text.
 */
package com.bravelix.themepress.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CachingHttpServletResponseWrapper extends
        HttpServletResponseWrapper {
    // ~ Instance fields
    // ========================================================================

    protected StringWriter stringWriter;

    // ~ Constructors
    // ===========================================================================

    public CachingHttpServletResponseWrapper(HttpServletResponse response)
            {
        super(response);
        // The wrapped response's buffer size is only the StringWriter's starting capacity; it
        // grows as needed beyond that.
        this.stringWriter = new StringWriter(response.getBufferSize());
    }

    // ~ Methods
    // ================================================================================

    public PrintWriter getWriter() throws IOException {
        // Each call returns a new PrintWriter over the same StringWriter, so text from every
        // writer obtained ends up in one buffer.
        return new PrintWriter(stringWriter);
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // Only character output is captured, so callers must write through getWriter.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Returns all text written so far, not a description of the object.
        return this.stringWriter.toString();
    }
}
