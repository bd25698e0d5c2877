package ca.gc.dfo.spring_commons.commons_offline_wet.domain;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * This interface expresses the mandatory fields of a POJO implementing the UserDetails interface.
 * The account state is derived from the active flag and the username is the NT principal.
 */
public interface EAccessUserDetails extends UserDetails {


    Long getPartyId();
    void setPartyId(Long partyId);
    String getFirstName();
    void setFirstName(String firstName);
    String getLastName();
    void setLastName(String lastName);
    String getEmail();
    void setEmail(String email);
    String getNtPrincipal();
    void setNtPrincipal(String ntPrincipal);
    Boolean getActiveFlagInd();
    void setActiveFlagInd(Boolean activeFlagInd);

    /**
     * All three account-state checks follow isEnabled, so the one active flag enables, unlocks and
     * unexpires an account together.
     */
    @Override
    default boolean isAccountNonExpired() {
        return isEnabled();
    }

    @Override
    default boolean isAccountNonLocked() {
        return isEnabled();
    }

    @Override
    default boolean isCredentialsNonExpired() {
        return isEnabled();
    }

    @Override
    default boolean isEnabled() {
        // A null flag counts as inactive, and the null check also avoids an unboxing exception.
        Boolean activeFlagInd = getActiveFlagInd();
        return activeFlagInd != null && activeFlagInd;
    }

    @Override
    default String getPassword() {
        return null; // no password is kept for these users
    }

    /**
     * The username is the NT principal, the same value the repository matches in
     * findByNtPrincipalEquals.
     */
    @Override
    default String getUsername() {
        return getNtPrincipal();
    }
}
