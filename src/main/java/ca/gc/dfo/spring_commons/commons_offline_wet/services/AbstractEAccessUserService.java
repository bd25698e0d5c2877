package ca.gc.dfo.spring_commons.commons_offline_wet.services;

import ca.gc.dfo.spring_commons.commons_offline_wet.domain.EAccessUserDetails;
import ca.gc.dfo.spring_commons.commons_offline_wet.domain.EAccessUserRepository;
import ca.gc.dfo.spring_commons.commons_offline_wet.security.AnonymousUser;
import ca.gc.dfo.spring_commons.commons_offline_wet.security.EAccessRequestProcessor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Base implementation of the UserDetailsService class for the offline wet logic.
 */
public abstract class AbstractEAccessUserService extends BaseService implements UserDetailsService {
    
    @Autowired
    private EAccessUserRepository userRepository;
    
    @Autowired
    private EAccessRequestProcessor eAccessRequestProcessor;

    public static final String CREDENTIALS_SESSION_ATTR = "OFFLINE_WET_USER_CREDENTIALS";

    /**
     * A user found in session is returned while its username matches the argument. Only an active
     * user matched by NT principal is cached, so the anonymous fallback repeats the database
     * lookup on every call.
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        HttpServletRequest request = getCurrentHttpServletRequest();
        //Check if there are credentials in session
        HttpSession session = request.getSession();
        EAccessUserDetails user;
        
        if (session.getAttribute(CREDENTIALS_SESSION_ATTR) == null
                || !username.equalsIgnoreCase(((UserDetails) session.getAttribute(CREDENTIALS_SESSION_ATTR)).getUsername())) {
            user = getUserByNtPrincipal(username);
            
            if (user == null) {
                //There are no matching users in the database for this NT Principal. 
                //The Anonymous User is the only role/permission available to this user in the application.
                user = new AnonymousUser();
                user.setNtPrincipal(username);
            } else {
                //Update user's last name, first names, email
                //And partyId
                String lastName = eAccessRequestProcessor.getLoggedInUserLastName(request);
                String firstNames = eAccessRequestProcessor.getLoggedInUserGivenNames(request);
                String email = eAccessRequestProcessor.getLoggedInUserEmail(request);
                Long partyId;
                
                // A party id that fails to parse leaves the stored party id unchanged instead of
                // failing the login.
                try {
                    partyId = eAccessRequestProcessor.getLoggedInUserPartyId(request);
                } catch (NumberFormatException nfe) { //if this, then just don't update partyId
                    partyId = null;
                }
                
                // Blank or missing header values never overwrite what is already stored for the
                // user.
                if (lastName != null && lastName.trim().length() > 0) {
                    user.setLastName(lastName);
                }
                
                if (firstNames != null && firstNames.trim().length() > 0) {
                    user.setFirstName(firstNames);
                }
                
                if (email != null && email.trim().length() > 0) {
                    user.setEmail(email);
                }
                
                if (partyId != null) {
                    user.setPartyId(partyId);
                }
                
                // The refreshed user is saved before it is cached. Later calls for this user in the
                // same session skip both the database and the header refresh.
                userRepository.saveAndFlush(user);
                
                //Set credentials in session
                session.setAttribute(CREDENTIALS_SESSION_ATTR, user);
            }
        } else {
            //Just get the credentials out of session
            user = (EAccessUserDetails) session.getAttribute(CREDENTIALS_SESSION_ATTR);
        }
        
        return user;
    }
    
    /**
     * Returns null for an unknown principal and also for an inactive user, so callers treat the
     * two the same way.
     */
    public EAccessUserDetails getUserByNtPrincipal(String ntPrincipal) {
        EAccessUserDetails user = userRepository.findByNtPrincipalEquals(ntPrincipal);
        
        if (user != null && !user.getActiveFlagInd()) { //inactive user so return null
            user = null;
        }
        
        return user;
    }

    protected EAccessUserRepository getUserRepository() {
        return userRepository;
    }

}
