/*
 * ExampleUser repository with Long ids, using the inherited e-Access lookups.
 */
package ca.gc.dfo.spring_commons.example;

import ca.gc.dfo.spring_commons.commons_offline_wet.domain.EAccessUserRepository;

public interface ExampleUserRepository extends EAccessUserRepository<ExampleUser, Long> {
}
