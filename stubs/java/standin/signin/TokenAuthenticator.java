/*
 * Stand-in for a sign-in service (an outside identity provider is not rebuilt here): a request is
 * authenticated when its X-Token header equals the token configured in the security XML property
 * signin.standin.token. No token configured authenticates nobody. Name it with the property
 * authentication.provider (or a URL's authentication policy) to use it.
 */
package standin.signin;

import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityResponseWrapper;

import javax.servlet.http.HttpServletRequest;

public class TokenAuthenticator implements Authenticator {

	public static final String TOKEN_PROPERTY = "signin.standin.token";
	public static final String TOKEN_HEADER = "X-Token";

	@Override
	public boolean authenticate(SecurityRequestWrapper request, SecurityResponseWrapper response) {
		SecurityFilterProperties properties = SecurityFilterProperties.getInstance(request);
		String token = properties == null ? null : properties.getSecurityProperties().getProperty(TOKEN_PROPERTY);
		return token != null && !token.isEmpty() && token.equals(request.getHeader(TOKEN_HEADER));
	}

	@Override
	public void cleanupIAMCredentials(HttpServletRequest request) {
	}
}
