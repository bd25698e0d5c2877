package ca.gc.dfo.spring_commons.commons_web.services;

import ca.gc.dfo.spring_commons.commons_web.api.Populator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Runs populate() of every Populator bean once the application has started, and again every
 * night at 2 a.m.
 */
public class TaskSchedulingService {

    @Autowired
    private List<Populator> populators;

    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(cron = "0 0 2 * * *")
    public void populateAll() {
        populators.forEach(Populator::populate);
    }
}
