/*
 * Holds the identity fields of a principal that has no active user record. It is a plain bean: the
 * setters take whatever values are read for that principal, and getAuthorities yields the single
 * ROLE_ANONYMOUS authority whatever the other fields hold. activeFlagInd is the only field with a
 * preset value. The others stay null until they are set.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.security;

import ca.gc.dfo.spring_commons.commons_offline_wet.domain.EAccessUserDetails;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The user signed in for an NT principal with no active user in the system. Its only authority is
 * ROLE_ANONYMOUS. It is never saved.
 */
public class AnonymousUser implements EAccessUserDetails {

    private Long partyId;
    private String firstName;
    private String lastName;
    private String email;
    private String ntPrincipal;
    // Active, because the pre-authentication provider refuses a disabled account.
    private Boolean activeFlagInd = true;

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // singletonList returns an immutable one-element list, built again on each call, so a
        // caller can never add a role to this user.
        return Collections.singletonList(new SimpleGrantedAuthority("ROLE_ANONYMOUS"));
    }

    public Long getPartyId() {
        return partyId;
    }

    public void setPartyId(Long partyId) {
        this.partyId = partyId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNtPrincipal() {
        return ntPrincipal;
    }

    public void setNtPrincipal(String ntPrincipal) {
        this.ntPrincipal = ntPrincipal;
    }

    public Boolean getActiveFlagInd() {
        return activeFlagInd;
    }

    /**
     * Passing false or null here replaces the preset true that the field's comment depends on.
     */
    public void setActiveFlagInd(Boolean activeFlagInd) {
        this.activeFlagInd = activeFlagInd;
    }
}
