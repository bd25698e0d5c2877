/*
 * JPA entity for the example's users, mapped to APP_USER, with Lombok getters and setters. The
 * tests look users up by NT principal, check the fields refreshed from the headers, and read the
 * roles string as authorities.
 */
package ca.gc.dfo.spring_commons.example;

import ca.gc.dfo.spring_commons.commons_offline_wet.domain.EAccessUserDetails;

import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "APP_USER")
@Getter
@Setter
public class ExampleUser implements EAccessUserDetails {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private Long partyId;
	private String firstName;
	private String lastName;
	private String email;
	private String ntPrincipal;
	private Boolean activeFlagInd;
	// comma-separated, for example "BASE_ACCESS,ADMIN"
	private String roles;

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		// For "BASE_ACCESS,ADMIN", this gives the two authorities BASE_ACCESS and ADMIN.
		return AuthorityUtils.commaSeparatedStringToAuthorityList(roles);
	}
}
