/*
 * Serves the import and export tool pages in both languages; the controller exists only while
 * tools.local.enabled is 'true' or unset. Before each handler runs, commonModel adds the excluded
 * object names from tools.local.excludes.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.controllers;

import ca.gc.dfo.spring_commons.commons_offline_wet.annotations.Offline;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@ConditionalOnProperty(prefix="tools.local", name="enabled", havingValue="true", matchIfMissing=true)
public class LocalToolsController {

	public static final String TOOLS_IMPORT_PATH = "/tools/import";
	public static final String ENG_TOOLS_IMPORT_PATH = "/eng/tools/import";
	public static final String FRA_TOOLS_IMPORT_PATH = "/fra/tools/import";
	public static final String TOOLS_EXPORT_PATH = "/tools/export";
	public static final String ENG_TOOLS_EXPORT_PATH = "/eng/tools/export";
	public static final String FRA_TOOLS_EXPORT_PATH = "/fra/tools/export";

	@Autowired
	private Environment env;

	@ModelAttribute
	public void commonModel(ModelMap model) {
    	// A comma-separated list whose items are not trimmed, so 'a, b' gives 'a' and ' b'. A
    	// blank or unset property gives an empty array rather than the one empty string that split
    	// would return.
    	String excludeObjectsStr = env.getProperty("tools.local.excludes", "");
    	String[] excludes;
    	if (excludeObjectsStr.trim().length() > 0)
    		excludes =  excludeObjectsStr.split(",");
    	else
    		excludes = new String[0];
    	model.addAttribute("excludes", excludes);
    }

	/**
	 * Both language paths map to one handler; the view name does not vary by language.
	 */
	@Offline
    @RequestMapping(value = {ENG_TOOLS_IMPORT_PATH, FRA_TOOLS_IMPORT_PATH}, method = RequestMethod.GET)
    public String importTool() {

        return "tools/import";
    }

	@Offline
    @RequestMapping(value = {ENG_TOOLS_EXPORT_PATH, FRA_TOOLS_EXPORT_PATH}, method = RequestMethod.GET)
    public String exportTool() {

        return "tools/export";
    }
}
