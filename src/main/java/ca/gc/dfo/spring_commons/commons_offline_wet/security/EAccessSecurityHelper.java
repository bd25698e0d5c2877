/*
 * Static shortcuts to the signed-in user. They need an authenticated security context whose
 * principal is an EAccessUserDetails, because the principal is cast to that type.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.security;

import ca.gc.dfo.spring_commons.commons_offline_wet.domain.EAccessUserDetails;

import org.springframework.security.core.context.SecurityContextHolder;

public class EAccessSecurityHelper {

    public static String getNtPrincipal() {
        return getUserDetails().getNtPrincipal();
    }

    public static Long getPartyId() {
        return getUserDetails().getPartyId();
    }

    public static EAccessUserDetails getUserDetails() {
        return (EAccessUserDetails)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    }
}
