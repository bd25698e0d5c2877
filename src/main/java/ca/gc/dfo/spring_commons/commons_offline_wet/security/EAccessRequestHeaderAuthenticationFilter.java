/*
 * Pre-authenticates a request by turning the principal name from EAccessRequestProcessor into
 * UserDetails, which serve as both principal and credentials. Each lookup first tries the details
 * stored in the HTTP session under AbstractEAccessUserService.CREDENTIALS_SESSION_ATTR. It calls
 * the UserDetailsService only when no entry is stored or the entry has another username, and it
 * then stores the fresh result for later requests. The overridden setters keep the missing-header
 * flag and header name both in the parent and locally, where getUserDetails reads them.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.security;

import ca.gc.dfo.spring_commons.commons_offline_wet.services.AbstractEAccessUserService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedCredentialsNotFoundException;
import org.springframework.security.web.authentication.preauth.RequestHeaderAuthenticationFilter;

public class EAccessRequestHeaderAuthenticationFilter extends RequestHeaderAuthenticationFilter {

    private final EAccessRequestProcessor eAccessRequestProcessor;
    private final UserDetailsService userDetailsService;

    // local copies of the settings passed to super, which keeps them private
    private boolean exceptionIfHeaderMissing = true;
    private String principalRequestHeader = "ntPrincipal";

    public Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        return getUserDetails(request);
    }

    /**
     * Principal and credentials come from separate calls, so one request may look up twice. The
     * second call usually finds the session entry that the first call wrote.
     */
    public Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        return getUserDetails(request);
    }

    private UserDetails getUserDetails(HttpServletRequest request) {
        UserDetails userDetails = null;
        String ntPrincipal = eAccessRequestProcessor.getLoggedInNtPrincipal(request);
        // A null name with the flag true (the default) aborts authentication with the header name
        // in the message. With the flag false, the lookup is skipped and null is returned.
        if (ntPrincipal == null && exceptionIfHeaderMissing) {
            throw new PreAuthenticatedCredentialsNotFoundException(this.principalRequestHeader
                    + " header not found in request.");
        }
        // An empty or whitespace-only name skips the lookup and yields null, even when the
        // missing-header flag is true.
        if (ntPrincipal != null && ntPrincipal.trim().length() > 0) {
            HttpSession session = request.getSession();
            // The session entry is returned only while it belongs to the request's principal.
            if (session.getAttribute(AbstractEAccessUserService.CREDENTIALS_SESSION_ATTR) != null && ntPrincipal.equalsIgnoreCase(
                    ((UserDetails)session.getAttribute(AbstractEAccessUserService.CREDENTIALS_SESSION_ATTR)).getUsername())) {
                // retrieve User credentials from session attribute
                userDetails = (UserDetails)session.getAttribute(AbstractEAccessUserService.CREDENTIALS_SESSION_ATTR);
            } else {
                // retrieve User credentials from the user details service
                userDetails = this.userDetailsService.loadUserByUsername(ntPrincipal);

                // save User credentials as a session attribute for next requests
                session.setAttribute(AbstractEAccessUserService.CREDENTIALS_SESSION_ATTR, userDetails);
            }
        }
        return userDetails;
    }

    @Override
    public void setExceptionIfHeaderMissing(boolean exceptionIfHeaderMissing) {
        // getUserDetails checks the local copy, so setting only the parent would leave the default
        // true in force there.
        super.setExceptionIfHeaderMissing(exceptionIfHeaderMissing);
        this.exceptionIfHeaderMissing = exceptionIfHeaderMissing;
    }

    @Override
    public void setPrincipalRequestHeader(String principalRequestHeader) {
        super.setPrincipalRequestHeader(principalRequestHeader);
        // Locally, this name is used only in the missing-principal message.
        this.principalRequestHeader = principalRequestHeader;
    }

    /**
     * The processor supplies the name. The service loads details for any name whose details are
     * not already in the session.
     */
    public EAccessRequestHeaderAuthenticationFilter(final EAccessRequestProcessor eAccessRequestProcessor,
                                                    final UserDetailsService userDetailsService) {
        this.eAccessRequestProcessor = eAccessRequestProcessor;
        this.userDetailsService = userDetailsService;
    }
}
