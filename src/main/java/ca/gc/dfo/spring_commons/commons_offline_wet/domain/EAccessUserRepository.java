package ca.gc.dfo.spring_commons.commons_offline_wet.domain;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * This is the base JPA repository for entities implementing EAccessUserDetails.
 */

@NoRepositoryBean
public interface EAccessUserRepository<T extends EAccessUserDetails,ID> extends JpaRepository<T, ID> {

  /**
   * Finds and searches the database to match calling user NT_Principal.
   *
   * @param principal user's NT Principal
   * @return found user
   */
  T findByNtPrincipalEquals(String principal);

}
