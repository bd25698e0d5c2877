package ca.gc.dfo.spring_commons.commons_web.api;

/**
 * A component holding data that is loaded, and reloaded, by TaskSchedulingService.
 */
public interface Populator {

    void populate();
}
