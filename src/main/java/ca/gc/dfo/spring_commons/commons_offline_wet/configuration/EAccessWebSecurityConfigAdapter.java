/*
 * Sets up sign-in from a request header for every request of the application. configure is final:
 * it runs the subclass's configureHttpSecurity first, then applyEAccessAuth, which adds the header
 * filter, turns off anonymous access and requires authentication for any request. The filter
 * passes its token to a ProviderManager holding one PreAuthenticatedAuthenticationProvider, which
 * loads the user through the autowired AbstractEAccessUserService. The e-access.enabled flag and
 * the fallback identity from the overridable getFallback* methods go only to the
 * EAccessRequestProcessor that the filter uses.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.configuration;

import ca.gc.dfo.spring_commons.commons_offline_wet.security.EAccessRequestHeaderAuthenticationFilter;
import ca.gc.dfo.spring_commons.commons_offline_wet.security.EAccessRequestProcessor;
import ca.gc.dfo.spring_commons.commons_offline_wet.services.AbstractEAccessUserService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.web.authentication.preauth.RequestHeaderAuthenticationFilter;
import org.springframework.security.web.session.HttpSessionEventPublisher;

public abstract class EAccessWebSecurityConfigAdapter extends WebSecurityConfigurerAdapter {

	/**
	 * Defaults to false when e-access.enabled is unset; read only when eAccessRequestProcessor
	 * builds the processor.
	 */
	@Value("${e-access.enabled:false}")
	private Boolean eAccessEnabled;

	@Autowired
	private AbstractEAccessUserService userService;

	/**
	 * Subclasses override these getters to change the fallback identity handed to
	 * EAccessRequestProcessor; each is called when eAccessRequestProcessor runs.
	 */
	protected Long getFallbackPartyId(){
		return 123456L;
	}

	protected String getFallbackNtPrincipal(){
		return "sampleuser@corp.example";
	}

	protected String getFallbackGivenNames(){
		return "Sample";
	}

	protected String getFallbackLastName(){
		return "User";
	}

	protected String getFallbackEmail(){
		return "sample.user@corp.example";
	}

	protected String[] getFallbackUserRoles(){
		return new String[] {"BASE_ACCESS"};
	}

	/**
	 * Not overridable; application-specific configuration goes in configureHttpSecurity.
	 * @param http the security object
	 * @throws Exception config errors
	 */
	@Override
	protected final void configure(HttpSecurity http) throws Exception {

		// let implementer do their thing first
		configureHttpSecurity(http);

		// apply EAccess auth last
		applyEAccessAuth(http);

	}

	/**
	 * Application-specific configuration
	 * @param http the security object
	 * @throws Exception config errors
	 */
	protected abstract void configureHttpSecurity(HttpSecurity http) throws Exception;

    /*
     * Configure Security
     */
    private void applyEAccessAuth(HttpSecurity http) throws Exception {

        // Because this runs after configureHttpSecurity, the anyRequest().authenticated()
        // catch-all comes after any matcher rules the subclass added. With anonymous access off, a
        // request the filter does not authenticate is refused rather than treated as anonymous.
        http
        	.addFilter(requestHeaderAuthenticationFilter())
        	.anonymous().disable()

        	.authenticationProvider(preauthAuthProvider())

        	.authorizeRequests()
	    		.anyRequest().authenticated();
    }

    @Bean
    public RequestHeaderAuthenticationFilter requestHeaderAuthenticationFilter() throws Exception {
        EAccessRequestHeaderAuthenticationFilter filter =
                new EAccessRequestHeaderAuthenticationFilter(eAccessRequestProcessor(), userService);
        // The filter authenticates through the ProviderManager built below, so its token reaches
        // the same preauth provider that is registered on HttpSecurity.
        filter.setAuthenticationManager(authenticationManager());
        // A request whose principal differs from the signed-in user's signs in again, in a new session.
        filter.setCheckForPrincipalChanges(true);
        filter.setInvalidateSessionOnPrincipalChange(true); // true by default...just making it explicit
        // A request without the header is not failed here; it goes on unauthenticated and the
        // authorization rule in applyEAccessAuth decides.
        filter.setExceptionIfHeaderMissing(false);
        return filter;
    }

    @Bean
    public EAccessRequestProcessor eAccessRequestProcessor() {
    	return new EAccessRequestProcessor(
    			eAccessEnabled,
                getFallbackPartyId(),
                getFallbackGivenNames(),
                getFallbackLastName(),
                getFallbackEmail(),
                getFallbackNtPrincipal(),
                getFallbackUserRoles());
    }

    /*
     * Authentication Manager Bean
     * Exposed so that the preauth filter can reference it.
     */
    @Bean
    public AuthenticationManager authenticationManager() throws Exception{
    	List<AuthenticationProvider> providers = new ArrayList<AuthenticationProvider>();
    	providers.add(preauthAuthProvider());

        // Holds one provider only, so a token it cannot authenticate has no other provider to fall
        // back to.
        return new ProviderManager(providers);
    }

    @Bean
    public PreAuthenticatedAuthenticationProvider preauthAuthProvider() throws Exception {
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        // The wrapper lets a UserDetailsService keyed by user name serve pre-authenticated tokens,
        // looking the user up by the token's name.
        provider.setPreAuthenticatedUserDetailsService(userDetailsServiceWrapper());
        return provider;
    }

    @Bean
    public UserDetailsByNameServiceWrapper<PreAuthenticatedAuthenticationToken> userDetailsServiceWrapper() throws Exception {
        UserDetailsByNameServiceWrapper<PreAuthenticatedAuthenticationToken> wrapper
                = new UserDetailsByNameServiceWrapper<>();
        wrapper.setUserDetailsService(userService);
        return wrapper;
    }

    /**
     * Publishes servlet session creation and destruction as Spring application events, which
     * Spring Security's session tracking listens for.
     */
    @Bean
    public HttpSessionEventPublisher httpSessionEventPublisher() {
        return new HttpSessionEventPublisher();
    }

}
