/*
 * Reads the signed-in user's party id, given names, family name, email, groups and principal from
 * request headers when eAccess is enabled. When eAccess is disabled, it returns the fixed fallback
 * values given to the constructor instead. Most string headers are re-decoded by taking their
 * ISO-8859-1 bytes and reading them as UTF-8. An absent or empty header gives null, except for
 * roles, which give an empty array.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.security;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EAccessRequestProcessor {

    /**
     * Must not be null, because every getter unboxes it in its first test.
     */
    private final Boolean eAccessEnabled;
    private final Long fallbackPartyId;
    private final String fallbackGivenNames;
    private final String fallbackLastName;
    private final String fallbackEmail;
    private final String fallbackNtPrincipal;
    private final String[] fallbackUserRoles;

    private static final Logger logger = LoggerFactory.getLogger(EAccessRequestProcessor.class);

    public Long getLoggedInUserPartyId(HttpServletRequest request) {
        Long toReturn = null;

        // When disabled, the request is not read and the fallback is returned even if it is null.
        if (this.eAccessEnabled) {
            // get Party Id from request header
            String partyId = request.getHeader("partyId");
            if(partyId != null && partyId.length() > 0){
                // For example, "é" sent as UTF-8 bytes C3 A9 and read as Latin-1 arrives as "Ã©".
                // Taking its ISO-8859-1 bytes gives C3 A9 again, which UTF-8 decodes back to "é".
                partyId = new String(partyId.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                try {
                    // Only an optionally signed decimal fits. For example, " 42" or "4x" throws,
                    // is logged and yields null, the same result as a missing header.
                    toReturn = Long.valueOf(partyId);
                } catch (NumberFormatException nfe) {
                    toReturn = null;
                    logger.error("An error occurred while trying to get logged in user party id: " + nfe.getMessage(), nfe);
                }
            }
        } else {
            // eAccess is disabled so get fallback party id
            toReturn = this.fallbackPartyId;
        }

        return toReturn;
    }

    public String getLoggedInUserGivenNames(HttpServletRequest request) {
        String toReturn = null;
        if (this.eAccessEnabled) {
            // get User Given names from request header
            String givenNames = request.getHeader("legalgivennames");
            // An empty header counts as missing, so the result is null rather than "".
            if (givenNames != null && givenNames.length() > 0) {
                toReturn = new String(givenNames.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        } else {
            // eAccess is disabled so get fallback given names
            toReturn = this.fallbackGivenNames;
        }
        return toReturn;
    }

    public String getLoggedInUserLastName(HttpServletRequest request) {
        String toReturn = null;
        if (this.eAccessEnabled) {
            // get User Family name from request header
            String lastName = request.getHeader("legalfamilyname");
            if (lastName != null && lastName.length() > 0) {
                toReturn = new String(lastName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        } else {
            // eAccess is disabled so get fallback last name
            toReturn = this.fallbackLastName;
        }
        return toReturn;
    }

    public String getLoggedInUserEmail(HttpServletRequest request) {
        String toReturn = null;
        if(this.eAccessEnabled){
            // get User email from request header
            String email = request.getHeader("email");
            if(email != null && email.length() > 0){
                toReturn = new String(email.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        } else {
            // eAccess is disabled so get fallback email
            toReturn = this.fallbackEmail;
        }
        return toReturn;
    }

    /**
     * Group names are split but not re-decoded. "A;B;;C" gives four entries, including one empty
     * entry. A trailing ";" adds nothing, and an empty header gives one empty string. When
     * disabled, the configured array itself is returned.
     */
    public String[] getLoggedInUserRoles(HttpServletRequest request) {
        String[] roles;
        if (this.eAccessEnabled) {
            // get active directory groups from request header
            if (request.getHeader("activeDirectoryGroup") != null) {
                roles = request.getHeader("activeDirectoryGroup").split(";");
            } else {
                roles = new String[0];
            }
        } else {
            // eAccess is disabled so get fallback user roles
            roles = this.fallbackUserRoles;
        }
        return roles;
    }

    public String getLoggedInNtPrincipal(HttpServletRequest request) {
        String toReturn = null;
        if (this.eAccessEnabled) {
            String principal = request.getHeader("ntPrincipal");
            if (principal != null && principal.length() > 0) {
                // The name is re-decoded and then lowercased with the default locale. The fallback
                // name is returned as configured, without lowercasing. The filter compares names
                // case-insensitively, so either form matches.
                toReturn = new String(principal.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8).toLowerCase();
            }
        } else {
            // eAccess is disabled so get fallback ntPrincipal
            toReturn = this.fallbackNtPrincipal;
        }
        return toReturn;
    }

    public EAccessRequestProcessor(final Boolean eAccessEnabled, final Long fallbackPartyId, final String fallbackGivenNames, final String fallbackLastName, final String fallbackEmail, final String fallbackNtPrincipal, final String[] fallbackUserRoles) {
        this.eAccessEnabled = eAccessEnabled;
        this.fallbackPartyId = fallbackPartyId;
        this.fallbackGivenNames = fallbackGivenNames;
        this.fallbackLastName = fallbackLastName;
        this.fallbackEmail = fallbackEmail;
        this.fallbackNtPrincipal = fallbackNtPrincipal;
        this.fallbackUserRoles = fallbackUserRoles;
    }
}
