/*
 * An access-denied error raised when no stored user matches a principal name. Both constructors
 * pass straight to the parent, and the second also keeps a cause.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.security;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring MVC maps this exception to status 403 (forbidden) with the reason below.
 */
@ResponseStatus(value = HttpStatus.FORBIDDEN, reason="Access denied because a user with matching ntPrincipal has not been found in the system")
public class EAccessUserNotFoundException extends AccessDeniedException {

    public EAccessUserNotFoundException(String message) {
        super(message);
    }

    public EAccessUserNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
