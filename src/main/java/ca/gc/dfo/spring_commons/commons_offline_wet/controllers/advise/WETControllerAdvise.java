package ca.gc.dfo.spring_commons.commons_offline_wet.controllers.advise;

import ca.gc.dfo.spring_commons.commons_offline_wet.ui.AbstractSiteMapContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.env.Environment;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * This class provides ControllerAdvice support to populate the model with the commonly used WET properties.
 * <p>
 * The path to the static resource files for the WET template is read from the property wet.template-resources-base-path,
 * which defaults to DEFAULT_WET_RESOURCES_BASEPATH. The favicon is downloaded once from "assets/favicon.ico" under that path.
 * <p>
 * This class will initialize the following model references which can be used in your jsp files.
 * <p>
 * <pre>
 * ${wetResourcesBasePath} --> the application property wet.template-resources-base-path
 *
 * ${pageLang} --> the current language of the page, in ISO3 format
 *
 * ${appTitleEn} --> the application property info.app.name-en from your app.properties
 * ${appTitleFr} --> the application property info.app.name-fr from your app.properties
 * ${modifiedDate} --> the application property info.app.timestamp from your app.properties
 * ${appAcronym} --> the application property info.app.acronym from your app.properties, upper-cased
 * ${appVersion} --> the application property info.app.version from your app.properties
 * ${dbVersion} --> the digits of the application property info.app.version
 * ${dbName} --> the alphanumeric characters of the application property info.app.acronym
 * ${persistentStorage} --> the application property info.app.persistent-storage.enabled
 *
 * ${otherLangPath} --> the url to the current page using the other language.
 *
 * ${favIconBase64} --> the favicon, base 64 encoded.
 * ${sitemap} --> the AbstractSiteMapContainer.getRootNode() allowing traversal of the sitemap structure.
 * ${breadcrumb} --> the breadcrumb of the sitemap node resolved from the request path.
 * </pre>
 */
@ControllerAdvice
public class WETControllerAdvise {

    public static final String DEFAULT_WET_RESOURCES_BASEPATH = "https://wet.example/share/wet/4.0.27/theme-gc-intranet/";

    @Autowired
    private Environment env;

    @Autowired
    private AbstractSiteMapContainer siteMapContainer;

    private String favIconBase64;

    /**
     * This method will automatically get called (before any @Controller method is called) and
     * will populate the model with the common WET attributes.
     */
    @ModelAttribute
    public void populateCommonModel(ModelMap model, HttpServletRequest request) throws IOException, MalformedURLException {
        // This is the three-letter language code, e.g. "fra" or "eng". Besides being exposed as
        // pageLang, it is also stripped from the servlet path below to find the breadcrumb node.
        String pageLang = LocaleContextHolder.getLocale().getISO3Language().substring(0, 3);
        String wetResourceBasePath = env.getProperty("wet.template-resources-base-path", DEFAULT_WET_RESOURCES_BASEPATH);
        model.addAttribute("wetResourcesBasePath", wetResourceBasePath);
        model.addAttribute("pageLang", pageLang);
        model.addAttribute("appTitleEn", env.getProperty("info.app.name-en", "??app.props:info.app.name-en??"));
        model.addAttribute("appTitleFr", env.getProperty("info.app.name-fr", "??app.props:info.app.name-fr??"));
        model.addAttribute("modifiedDate", env.getProperty("info.app.timestamp", "??app.props:info.app.timestamp??"));
        String appAcronym = env.getProperty("info.app.acronym", "??app.props:info.app.acronym??");
        // The placeholder default contains "?", so it is left as is. Only a real acronym is
        // upper-cased.
        if (!appAcronym.contains("?"))
            appAcronym = appAcronym.toUpperCase();
        model.addAttribute("appAcronym", appAcronym);
        model.addAttribute("appVersion", env.getProperty("info.app.version", "??app.props:info.app.version??"));
        // Only the digits of the version are kept, so "1.2.3" becomes 123 and the default "1"
        // becomes 1.
        model.addAttribute("dbVersion", Long.valueOf(env.getProperty("info.app.version", "1").replaceAll("[^\\d]", "")));
        // Non-alphanumerics are removed but case is kept, e.g. "my-app" becomes "myapp". With no
        // acronym the name is "localDB".
        model.addAttribute("dbName", env.getProperty("info.app.acronym", "localDB").replaceAll("[^a-zA-Z0-9]", ""));
        model.addAttribute("persistentStorage", Boolean.valueOf(env.getProperty("info.app.persistent-storage.enabled", "false")));

        // Any language other than French is handled as English, so the other-language link then
        // points to "fra".
        String otherLang = LocaleContextHolder.getLocale().getLanguage().equals("fr") ? "eng" : "fra";
        String thisLang = LocaleContextHolder.getLocale().getLanguage().equals("fr") ? "fra" : "eng";
        model.addAttribute("otherLangPath", getOtherLangPath(request, thisLang, otherLang));

        model.addAttribute("favIconBase64", getFavIconBase64(request));

        model.addAttribute("sitemap", siteMapContainer.getRootNode());
        // The leading "/" + pageLang segment is removed before lookup, e.g. "/fra/home" becomes
        // "/home", so both languages resolve the same sitemap node.
        model.addAttribute("breadcrumb", siteMapContainer.resolveNodeByPath(request.getServletPath().replaceFirst("^/" + pageLang + "(?=/|$)", "")).getBreadcrumb());
    }

    /**
     * Every "/eng/" segment is swapped for "/fra/" (or the reverse) in the request URI. A language
     * code without slashes on both sides, such as a trailing "/eng", is left unchanged. The query
     * string is appended only when it is not blank, e.g. "/app/eng/home?x=1" becomes
     * "/app/fra/home?x=1".
     */
    private String getOtherLangPath(HttpServletRequest request, String thisLang, String otherLang) {
        String url = request.getRequestURI().replaceAll("/" + thisLang + "/", "/" + otherLang + "/");
        String qs = request.getQueryString();
        if (qs != null && qs.trim().length() > 0)
            url += "?" + qs;
        return url;
    }

    /**
     * The favicon is downloaded on the first call and the encoded string is kept for the life of
     * this instance. If the download throws, the field stays null and the next request tries
     * again. The exception also fails the current model population.
     */
    private String getFavIconBase64(HttpServletRequest request) throws IOException, MalformedURLException {

        if (favIconBase64 == null) {
            // The base path is joined without a separator, so the property must end with "/".
            String path = env.getProperty("wet.template-resources-base-path", DEFAULT_WET_RESOURCES_BASEPATH) + "assets/favicon.ico";

            URL url = new URL(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = null;
            try {
                is = url.openStream();
                byte[] byteChunk = new byte[4096];
                int n;

                // read returns -1 at end of stream, which ends the loop. The stream is closed in
                // finally even when reading fails.
                while ((n = is.read(byteChunk)) > 0) {
                    baos.write(byteChunk, 0, n);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            favIconBase64 = Base64.getEncoder().encodeToString(baos.toByteArray());

        }

        return favIconBase64;
    }


}
