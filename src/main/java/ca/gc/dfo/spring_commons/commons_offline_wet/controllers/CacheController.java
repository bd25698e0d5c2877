/*
 * Serves the resources behind offline use: the service worker, WET and manifest scripts built by
 * AbstractCacheService, the offline fallback view, a heartbeat, and a proxy for external template
 * files under '/ext/'. Each script endpoint first calls initCacheSessionUUID with true, then
 * returns what the cache service generates. The proxy streams a remote file to the client. After
 * the first full copy it keeps the file's bytes and content type in a map keyed by the resolved
 * URL, so later requests for that URL are served from memory.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.controllers;

import ca.gc.dfo.spring_commons.commons_offline_wet.objects.ExternalFileCache;
import ca.gc.dfo.spring_commons.commons_offline_wet.services.AbstractCacheService;
import ca.gc.dfo.spring_commons.commons_web.api.Populator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CacheController implements Populator {

	public static final String OFFLINE_ERROR_PATH = "/offline-error";
	public static final String OFFLINE_PATH = "/offline-fallback";
	public static final String TEMPLATE_FILE_FETCHER_PATH = "/ext/**";
	public static final String FAVICON_BASE64_PATH = "/favicon";
	public static final String HEARTBEAT_PATH = "/heartbeat";

	@Autowired
	private AbstractCacheService cacheService;

	@Autowired
	private Environment env;

	/**
	 * Keyed by the resolved remote URL; nothing here removes entries, and populate() swaps in a
	 * new empty map.
	 */
	private Map<String, ExternalFileCache> fileCache;

	public CacheController() {
		// Runs populate() so the map exists before the first request.
		populate();
	}

	@Override
	public void populate() {
		this.fileCache = new ConcurrentHashMap<String, ExternalFileCache>();
	}

	/**
	 * The path is built from info.app.acronym in lower case; an acronym 'ABC' maps this to
	 * '/abc-offline-sw.js'.
	 */
	@RequestMapping(value = "/#{'${info.app.acronym}'.toLowerCase()}-offline-sw.js", method = RequestMethod.GET, produces="text/javascript")
    @ResponseBody
    public String getOfflineSWScript(HttpServletRequest request) throws IOException {

		cacheService.initCacheSessionUUID(request, true);

		return cacheService.getOrGenerateServiceWorker(request);
    }

	@RequestMapping(value = "/offline-wet.js", method = RequestMethod.GET, produces="text/javascript")
    @ResponseBody
    public String getOfflineWETScript(HttpServletRequest request) throws IOException {

		cacheService.initCacheSessionUUID(request, true);

		return cacheService.getOrGenerateWETScript(request);
    }

	@RequestMapping(value = "/#{'${info.app.acronym}'.toLowerCase()}.manifest", method = RequestMethod.GET, produces="text/cache-manifest;charset=UTF-8")
    @ResponseBody
    public String getOfflineManifest(HttpServletRequest request) throws IOException {

		// for the manifest, we automatically renew the active session

		cacheService.initCacheSessionUUID(request, true);

		return cacheService.getOrGenerateManifest(request);
    }

	@RequestMapping(value = OFFLINE_PATH, method = RequestMethod.GET)
	public String getOffline(){

		return "offline";
	}

	@RequestMapping(value = TEMPLATE_FILE_FETCHER_PATH, method = RequestMethod.GET)
	public void getExternalTemplateFile(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String basePath = env.getProperty("wet.template-resources-base-path", "https://intranet.example/share/wet/4.0.27/theme-gc-intranet/");
		// Drops the five characters of '/ext/', so '/ext/css/a.css' gives 'css/a.css'.
		String relativePath = request.getServletPath().substring(5);
		// Only "jquery.js" comes from its own location, wet.jquery-url; everything else is resolved
		// under basePath.
		String path = relativePath.equals("jquery.js") ? env.getProperty("wet.jquery-url", "https://ajax.googleapis.com/ajax/libs/jquery/2.2.4/jquery.min.js") : resolveTemplateResourceUrl(basePath, relativePath);
		// Null comes only from resolveTemplateResourceUrl: a relative path that is malformed or
		// leads outside basePath gets a 404 and nothing is fetched.
		if (path == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
	    InputStream is = null;
	    ByteArrayOutputStream baos = null;
	    ServletOutputStream outputStream = response.getOutputStream();
	    String contentType = "";

	    try {

		    // On a miss the file is read from the remote connection and also copied into baos; on
		    // a hit it is replayed from the stored bytes with the stored content type.
		    if (!fileCache.containsKey(path)) {
			    URL url = new URL(path);
			    URLConnection urlConnection = url.openConnection();
			    is = urlConnection.getInputStream();
			    String remoteContentType = urlConnection.getContentType();
			    // append a charset for text content types; a file sent without a type is passed on without one
			    contentType = remoteContentType == null ? null : remoteContentType + (remoteContentType.startsWith("text") ? ";charset=utf-8" : "");
			    baos = new ByteArrayOutputStream();
		    } else {
			    ExternalFileCache extFileCache = fileCache.get(path);
			    contentType = extFileCache.getContentType();
			    is = new ByteArrayInputStream(extFileCache.getFileData());
		    }

			response.setContentType(contentType);

		    // Copies in 10 KB chunks; each chunk goes to the client and, on a miss, into baos.
		    byte[] byteChunk = new byte[10240];  // 10K buffer
		    int n;

		    while ( (n = is.read(byteChunk)) > 0 ) {
		      outputStream.write(byteChunk, 0, n);
		      if (baos != null) {
		    	  baos.write(byteChunk, 0, n);
		      }
		    }
		    // Stored only once the whole file is copied, so a copy that ends early with an
		    // exception is fetched again by the next request.
		    if (baos != null) {
		    	fileCache.put(path, new ExternalFileCache(path, contentType, baos.toByteArray()));
		    }
	    } finally {
	    	if (is != null) { is.close(); }
	    	if (baos != null) {
	    		baos.close();
	    	}
	    	if (outputStream != null) {
	    		outputStream.flush();
		    	outputStream.close();
	    	}
	    }
	}

	/**
	 * Joins basePath and relativePath and normalizes both. The result is accepted only if its
	 * scheme and authority match the base and its normalized string still starts with the base.
	 * For example, a base ending '/wet/' with 'js/a.js' passes, while '../x' normalizes to a path
	 * outside '/wet/' and gives null.
	 */
	private static String resolveTemplateResourceUrl(String basePath, String relativePath) {
		try {
			URI base = new URI(basePath).normalize();
			URI target = new URI(basePath + relativePath).normalize();
			if (Objects.equals(target.getScheme(), base.getScheme())
					&& Objects.equals(target.getAuthority(), base.getAuthority())
					&& target.toString().startsWith(base.toString())) {
				return target.toString();
			}
		} catch (URISyntaxException e) {
		}
		return null;
	}

	/**
	 * Fixed plain-text reply; a successful response only shows that the server answered.
	 */
	@RequestMapping(value = HEARTBEAT_PATH, method = RequestMethod.GET, produces="text/plain")
    @ResponseBody()
    public String getHeartbeat() {
		return "bump";
    }
}
