/*
 * Serves the reports and admin pages and the online-only search page, each in both languages. All
 * of them render through the inherited panelNodes. Only the first group is marked @Offline, so
 * only it goes into the offline page lists.
 */
package ca.gc.dfo.spring_commons.example;

import ca.gc.dfo.spring_commons.commons_offline_wet.annotations.Offline;
import ca.gc.dfo.spring_commons.commons_offline_wet.controllers.AbstractTemplateController;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class ExampleController extends AbstractTemplateController {

	@Offline
	@GetMapping({"/eng/reports", "/fra/reports", "/eng/admin", "/fra/admin"})
	public String reports(ModelMap model, HttpServletRequest request) {
		// Both handlers render the same way; they differ only in the @Offline marker.
		return panelNodes(model, request);
	}

	// not @Offline: the offline manifest lists it as a fallback path
	@GetMapping({"/eng/reports/search", "/fra/reports/search"})
	public String search(ModelMap model, HttpServletRequest request) {
		return panelNodes(model, request);
	}
}
