package ca.gc.dfo.spring_commons.commons_offline_wet.controllers.advise;

import ca.gc.dfo.spring_commons.commons_offline_wet.services.AbstractCacheService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * This class provides ControllerAdvice support to populate the model with the layoutMode provided by the AbstractCacheService,
 * as well as the paths of the offline manifest and of the offline service worker.
 */
@ControllerAdvice
public class CacheControllerAdvise {

    @Autowired
    private AbstractCacheService cacheService;

    @Autowired
    private Environment env;
    /**
     * This method will automatically get called (before any @Controller method is called) and
     * will populate the model with the layoutMode, offlineManifestPath and swPath attributes.
     */
    @ModelAttribute
    public void populateCommonModel(ModelMap model, HttpServletRequest request) {
        model.addAttribute("layoutMode", cacheService.getLayoutMode(request));
        // The acronym is lower-cased, and the two paths fall back to different names when it is
        // unset. For example, acronym "ABC" gives "/abc.manifest" and "/abc-offline-sw.js". With
        // no acronym they are "/offline.manifest" and "/app-offline-sw.js".
        model.addAttribute("offlineManifestPath", "/"+env.getProperty("info.app.acronym", "offline").toLowerCase()+".manifest");
        model.addAttribute("swPath", "/"+env.getProperty("info.app.acronym", "app").toLowerCase()+"-offline-sw.js");
    }
}
