/* Stand-in for the Confluence host: one random XSRF token per HTTP session, made on first use. */
package host;

import com.atlassian.struts.xsrf.XsrfTokenGenerator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.security.SecureRandom;
import java.util.HexFormat;

public class SessionXsrfTokenGenerator implements XsrfTokenGenerator {

	protected static final String TOKEN_ATTRIBUTE = "host.xsrf.token";

	private final SecureRandom random = new SecureRandom();

	@Override
	public String generateToken(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		synchronized (session) {
			String token = (String) session.getAttribute(TOKEN_ATTRIBUTE);
			if (token == null) {
				byte[] bytes = new byte[20];
				random.nextBytes(bytes);
				token = HexFormat.of().formatHex(bytes);
				session.setAttribute(TOKEN_ATTRIBUTE, token);
			}
			return token;
		}
	}
}
