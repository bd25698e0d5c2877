/*
 * Builds three offline artifacts from classpath templates: an offline manifest, a service-worker
 * script and an offline WET script. It fills their placeholders with paths taken from Spring MVC
 * request mappings and with files found under the classpath static folders. Each artifact is
 * generated once and kept in a field; each request then gets the text with the session's cache
 * UUID substituted, so initCacheSessionUUID must have run for that session. GET-capable mappings
 * whose handler method carries @Offline become cached paths. The other mappings, minus the ignore
 * list, become fallback paths, which also decide the layout mode. afterPropertiesSet must run
 * before generation, since it sets paths used in filtering.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.services;

import ca.gc.dfo.spring_commons.commons_offline_wet.annotations.Offline;
import ca.gc.dfo.spring_commons.commons_offline_wet.controllers.CacheController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public abstract class AbstractCacheService extends BaseService implements InitializingBean {

    /**
     * These two controller paths are ignored whatever the constructor receives.
     */
    private static final String[] DEFAULT_CACHE_IGNORE = { CacheController.TEMPLATE_FILE_FETCHER_PATH, CacheController.FAVICON_BASE64_PATH };

    /**
     * Session key holding the per-session UUID that is substituted into every artifact.
     */
    public static final String CACHE_UUID_ATTR = "CACHE_UUID";

    /**
     * Filled on first request and never reset, so later changes to templates or mappings are not
     * picked up.
     */
    private String manifest;
    private String serviceWorker;
    private String offlineWETScript;

    /**
     * Only membership matters; the HashSet copy loses the caller's order.
     */
    private List<String> cacheIgnoreList;

    private String offlineManifestPath;
    private String serviceWorkerPath;

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private Environment env;

    @Autowired
    private RequestMappingHandlerMapping requestMappingHandler;

    public AbstractCacheService() {
        // With no arguments, only the defaults and the two paths added in afterPropertiesSet are
        // ignored.
        this(new ArrayList<String>());
    }

    public AbstractCacheService(String... cacheIgnore) {
        this(Arrays.asList(cacheIgnore));
    }

    public AbstractCacheService(List<String> cacheIgnoreList) {
        // Ensure that there are no duplicate entries in the cacheIgnoreList
        Set<String> ignoreSet = new HashSet<String>(cacheIgnoreList);
        ignoreSet.addAll(Arrays.asList(DEFAULT_CACHE_IGNORE));
        this.cacheIgnoreList = new ArrayList<String>(ignoreSet);
    }

    @Override
    public void afterPropertiesSet() {
        // An acronym of "ABC" gives "/abc.manifest" and "/abc-offline-sw.js". Without the
        // property, the two paths use different defaults: "/offline.manifest" and
        // "/app-offline-sw.js".
        offlineManifestPath = "/" + env.getProperty("info.app.acronym", "offline").toLowerCase() + ".manifest";
        serviceWorkerPath = "/" + env.getProperty("info.app.acronym", "app").toLowerCase() + "-offline-sw.js";
        // Ignoring these keeps the manifest and worker URLs out of the fallback paths.
        cacheIgnoreList.add(offlineManifestPath);
        cacheIgnoreList.add(serviceWorkerPath);
    }

    public String getOrGenerateManifest(HttpServletRequest request) throws IOException {
        if (manifest == null) {
            manifest = generateApplicationManifest();
        }
        return injectSessionUUID(manifest, request);
    }

    public String getOrGenerateServiceWorker(HttpServletRequest request) throws IOException {
        if (serviceWorker == null) {
            serviceWorker = generateServiceWorker();
        }
        // The worker and the WET script use the "@cacheUUID@" token, while the manifest uses
        // "{cache-uuid}".
        return injectSessionUUID(serviceWorker, request, "@cacheUUID@");
    }

    public String getOrGenerateWETScript(HttpServletRequest request) throws IOException {
        if (offlineWETScript == null) {
            offlineWETScript = fetchOfflineWETScript();
        }
        return injectSessionUUID(offlineWETScript, request, "@cacheUUID@");
    }

    public String getLayoutMode(HttpServletRequest request) {
        // The result is "online" when the servlet path starts with any fallback path. For example,
        // a fallback of "/items/" and the path "/items/5" give "online". A fallback of "/" matches
        // every path.
        return getFallbackPathSet().stream().filter(fallbackPath -> request.getServletPath().startsWith(fallbackPath))
                        .collect(Collectors.toList()).size() > 0 ? "online" : "offline";
    }

    public Set<String> getFallbackPathSet() {
        Map<RequestMappingInfo, HandlerMethod> mappingsMap = requestMappingHandler.getHandlerMethods();
        // Trimming happens after the ignore check, so ignore entries must equal raw patterns. For
        // example, "/items/{id}" is checked as written and then becomes "/items/".
        return mappingsMap.keySet().stream()
                .filter(this::mappingRequestMethodIsGetOrNotSet) // Do not process URL's declared for METHOD other than
                                                                 // GET
                .filter(mappingInfo -> !mappingIsOfflineAnnotated(mappingInfo, mappingsMap)) // Process only URL's not
                                                                                             // annotated as Offline
                .map(mappingInfo -> mappingInfo.getPatternsCondition().getPatterns())
                .flatMap(Collection::stream)
                .filter(this::pathIsNotCacheIgnored) // Exclude any value from the cacheIgnore list
                .map(this::trimPathParams)
                .collect(Collectors.toSet());
    }

    public void initCacheSessionUUID(HttpServletRequest request, boolean onlyIfAbsent) {
        // With onlyIfAbsent false, a new UUID always replaces the old one, so later artifacts
        // served to the session carry a different value.
        if (!onlyIfAbsent || request.getSession().getAttribute(CACHE_UUID_ATTR) == null) {
            String uuid = UUID.randomUUID().toString();
            request.getSession().setAttribute(CACHE_UUID_ATTR, uuid);
        }
    }

    public String getLogoSVGBase64() throws IOException {
        String logoSVGBase64 = "";
        String resourcePath = env.getProperty("info.app.logo.src", "/img/logo.svg");
        Resource svgResource = findStaticResource(resourcePath);
        // A missing logo gives the empty string.
        if (svgResource.exists()) {
            // getFile needs a file-system resource. A file inside a jar throws
            // FileNotFoundException.
            File svgFile = svgResource.getFile();
            logoSVGBase64 = new String(Base64.getEncoder().encode(Files.readAllBytes(svgFile.toPath())));
        }
        return logoSVGBase64;
    }

    private String injectSessionUUID(String manifest, HttpServletRequest request) {
        // The token is a regular expression, so the brace is escaped. A UUID holds only hex digits
        // and hyphens, so it is safe as a replacement string.
        return injectSessionUUID(manifest, request, "\\{cache-uuid}");
    }

    private String injectSessionUUID(String fileContents, HttpServletRequest request, String token) {
        // Requires CACHE_UUID in the session. Without it, toString on null throws
        // NullPointerException.
        String uid = request.getSession().getAttribute(CACHE_UUID_ATTR).toString();
        return fileContents.replaceAll(token, uid);
    }

    private boolean pathIsNotCacheIgnored(String path) {
        // A path is kept only when no ignore entry equals it exactly.
        return cacheIgnoreList.stream().filter(path::equals).collect(Collectors.toList()).size() < 1;
    }

    private String trimPathParams(String pathPattern) {
        String trimmedPath = pathPattern;
        if (trimmedPath.contains("{")) {
            // The path is cut at the first brace. For example, "/a/{x}/b" becomes "/a/".
            trimmedPath = trimmedPath.substring(0, trimmedPath.indexOf("{"));
        }
        return trimmedPath;
    }

    private String generateApplicationManifest() throws IOException {
        String manifest = readResourceContents("classpath:offline.manifest");
        return filterManifest(manifest);
    }

    private String generateServiceWorker() throws IOException {
        String serviceWorker = readResourceContents("classpath:offline-sw.js");
        return filterServiceWorker(serviceWorker);
    }

    private String fetchOfflineWETScript() throws IOException {
        String offlineWETScript = readResourceContents("classpath:offline-wet.js");
        // The empty cache name becomes the acronym plus "-@cacheUUID@", and the session UUID later
        // replaces that token. If the template lacks this exact text, the script is returned
        // unchanged.
        return offlineWETScript.replaceFirst("var cacheName='';",
                "var cacheName='"+env.getProperty("info.app.acronym", "offline-wet")+"-@cacheUUID@';");
    }

    private String readResourceContents(String resourcePath) throws IOException {
        // Lines are read with the platform default charset and each is re-ended with "\n", so CRLF
        // becomes LF and a final newline is always present. Closing the reader also closes the
        // stream.
        InputStream resource = ctx.getResource(resourcePath).getInputStream();

        StringBuilder resourceContents = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource))) {

            String line;
            while ((line = reader.readLine()) != null) {
                resourceContents.append(line);
                resourceContents.append("\n");
            }
        }

        return resourceContents.toString();
    }

    private String filterManifest(String manifest) throws IOException {
        Map<RequestMappingInfo, HandlerMethod> mappingsMap = requestMappingHandler.getHandlerMethods();
        String contextPath = getContextPath();

        // getContextPath always ends in "/", so patterns are joined to it after their leading
        // slash is removed.
        manifest = manifest.replaceAll("\\{context-path}", contextPath);

        // Given context "/app/", the pattern "/items" becomes "/app/items" and "/" becomes
        // "/app/". Any pattern containing "/error" is dropped. Paths are sorted so the output is
        // stable.
        if (manifest.contains("{cache-paths}")) {
            Set<String> cacheGetPathSet = mappingsMap.keySet().stream()
                    .filter(this::mappingRequestMethodIsGetOrNotSet) // Method is specified as GET or is unrestricted
                    .filter(mappingInfo -> mappingIsOfflineAnnotated(mappingInfo, mappingsMap))
                    .map(mappingInfo -> mappingInfo.getPatternsCondition().getPatterns()) // Get All Patterns from all
                                                                                          // RequestMappings
                    .flatMap(Collection::stream) // Flatten the pattern sets into a single stream
                    .filter(path -> !path.contains(offlineManifestPath) && !path.contains("/error")) // Exclude
                                                                                                     // offline.manifest
                                                                                                     // and errorpages
                    .map(path -> (path.startsWith("/") && path.trim().length() > 1) ? path.substring(1) : path)
                    .map(path -> path.equals("/") ? contextPath : contextPath + path).collect(Collectors.toSet());

            List<String> cacheGetPathList = cacheGetPathSet.stream().sorted(Comparator.naturalOrder())
                    .collect(Collectors.toList());

            // In a replaceAll replacement, the backslash escapes the newline after it, so the
            // paths end up one per line with no backslash left.
            manifest = manifest.replaceAll("\\{cache-paths}",
                    cacheGetPathList.stream().collect(Collectors.joining("\\\n")));
        }

        if (manifest.contains("{fallback-paths}")) {

            Set<String> fallbackGetPathSet = getFallbackPathSet();

            // Each line pairs a fallback path with the offline page. For example, "/items/" gives
            // "/app/items/ " followed by the context path and OFFLINE_PATH without its first
            // character. Both values are assumed to start with "/".
            String fallbackGetPaths = fallbackGetPathSet.stream()
                    .filter(fallback -> !fallback.contains("/error"))
                    .map(fallback -> contextPath +
                            fallback.substring(1) + " " + contextPath + CacheController.OFFLINE_PATH.substring(1))
                    .collect(Collectors.joining("\\\n"));
            manifest = manifest.replaceAll("\\{fallback-paths}", fallbackGetPaths);
        }

        // Static folder names come from properties, defaulting to js, css and img. An absent
        // folder leaves the placeholder empty.
        manifest = manifest.replaceAll("\\{cache-js}", findAndStringifyStaticResources(
                env.getProperty("offline.static.folder-names.scripts", String.class, "js")));
        manifest = manifest.replaceAll("\\{cache-css}", findAndStringifyStaticResources(
                env.getProperty("offline.static.folder-names.styles", String.class, "css")));
        manifest = manifest.replaceAll("\\{cache-img}", findAndStringifyStaticResources(
                env.getProperty("offline.static.folder-names.images", String.class, "img")));

        return manifest;
    }

    private String filterServiceWorker(String serviceWorker) throws IOException {
        Map<RequestMappingInfo, HandlerMethod> mappingsMap = requestMappingHandler.getHandlerMethods();
        String contextPath = getContextPath();

        // The worker template uses @...@ tokens instead of the manifest's braces.
        serviceWorker = serviceWorker.replaceAll("@contextPath@", contextPath);

        if (serviceWorker.contains("'@cacheArray@'")) {
            Set<String> cacheGetPathSet = mappingsMap.keySet().stream()
                    .filter(this::mappingRequestMethodIsGetOrNotSet) // Method is specified as GET or is unrestricted
                    .filter(mappingInfo -> mappingIsOfflineAnnotated(mappingInfo, mappingsMap))
                    .map(mappingInfo -> mappingInfo.getPatternsCondition().getPatterns()) // Get All Patterns from all
                                                                                          // RequestMappings
                    .flatMap(Collection::stream) // Flatten the pattern sets into a single stream
                    .filter(path -> !path.contains(serviceWorkerPath) && !path.contains("/error")) // Exclude the
                                                                                                   // service worker
                                                                                                   // and errorpages
                    .map(path -> (path.startsWith("/") && path.trim().length() > 1) ? path.substring(1) : path)
                    .map(path -> path.equals("/") ? contextPath : contextPath + path).collect(Collectors.toSet());

            List<String> cacheGetPathList = cacheGetPathSet.stream().sorted(Comparator.naturalOrder())
                    .collect(Collectors.toList());

            // For example, the paths "/app/" and "/app/items" give "['/app/','/app/items']". An
            // empty set gives "['']".
            serviceWorker = serviceWorker.replaceAll("'@cacheArray@'",
                    "['" + cacheGetPathList.stream().collect(Collectors.joining("','")) + "']");
        }

        // The "','" delimiter turns the file list into a JavaScript string array. A missing folder
        // gives "['']".
        serviceWorker = serviceWorker.replaceAll("'@cacheJS@'", "['" + findAndStringifyStaticResources(
                env.getProperty("offline.static.folder-names.scripts", String.class, "js"), "','") + "']");
        serviceWorker = serviceWorker.replaceAll("'@cacheCSS@'", "['" + findAndStringifyStaticResources(
                env.getProperty("offline.static.folder-names.styles", String.class, "css"), "','") + "']");
        serviceWorker = serviceWorker.replaceAll("'@cacheIMG@'", "['" + findAndStringifyStaticResources(
                env.getProperty("offline.static.folder-names.images", String.class, "img"), "','") + "']");

        serviceWorker = serviceWorker.replaceAll("@cacheOwner@", env.getProperty("info.app.acronym", "offline-wet"));

        return serviceWorker;
    }

    private String getContextPath() {
        String contextPath = env.getProperty("server.servlet.context-path", "/");
        // For example, "/app" becomes "/app/", and an unset property gives "/".
        return !contextPath.endsWith("/") ? contextPath + "/" : contextPath;
    }

    private boolean mappingIsOfflineAnnotated(RequestMappingInfo mappingInfo,
            Map<RequestMappingInfo, HandlerMethod> mappingsMap) {
        return mappingsMap.get(mappingInfo).getMethodAnnotation(Offline.class) != null;
    }

    private boolean mappingRequestMethodIsGetOrNotSet(RequestMappingInfo mappingInfo) {
        boolean answer = false;
        // A mapping with no declared methods accepts any method, GET included.
        if (mappingInfo.getMethodsCondition().getMethods().size() == 0
                || mappingInfo.getMethodsCondition().getMethods().contains(RequestMethod.GET)) {
            answer = true;
        }
        return answer;
    }

    private Resource findStaticResource(String staticResourcePath) {
        if (!staticResourcePath.startsWith("/")) {
            // The leading slash makes "img/logo.svg" and "/img/logo.svg" resolve to the same
            // resource.
            staticResourcePath = "/" + staticResourcePath;
        }
        return ctx.getResource("classpath:static" + staticResourcePath);
    }

    private Resource[] findStaticResources(String staticFolderName) throws IOException {
        Resource[] resources = null;

        try {
            // The pattern matches every file and folder below the folder. A missing folder raises
            // FileNotFoundException, which leaves null, and the caller turns null into "".
            resources = ctx.getResources("classpath:static/" + staticFolderName + "/**/*");
        } catch (FileNotFoundException fnfe) {
        }
        return resources;

    }

    private String findAndStringifyStaticResources(String staticFolderName) throws IOException {
        return findAndStringifyStaticResources(staticFolderName, "\\\n");
    }

    private String findAndStringifyStaticResources(String staticFolderName, String delimiter) throws IOException {

        Resource[] resources = findStaticResources(staticFolderName);

        // Only file-system resources that are not directories are kept. A file that cannot be
        // opened contributes an empty entry.
        return resources != null ?
                Arrays.stream(resources)
                        .filter(Resource::isFile)
                        .filter(this::isResourceNotDirectory)
                        .map(this::getFile)
                        .map(file -> getFileRelativePath(file, staticFolderName))
                        .collect(Collectors.joining(delimiter)) : "";
    }

    private File getFile(Resource resource) {
        File file;
        try {
            // An IOException gives null, which getFileRelativePath turns into "".
            file = resource.getFile();
        } catch (IOException ioe) {
            file = null;
        }
        return file;
    }

    private String getFileRelativePath(File file, String staticFolderName) {
        String relativePath = "";
        String contextPath = getContextPath();
        if (file != null) {
            String path = file.getAbsolutePath();
            // The path is cut after the last "static" folder, so parent folders are left out even
            // when their names contain the folder name.
            String staticFolder = File.separator + "static" + File.separator;
            // For example, ".../classes/static/js/app.js" with folder "js" and context "/app/"
            // gives "/app/js/app.js". Windows backslashes become slashes.
            relativePath = contextPath
                    + path.substring(path.lastIndexOf(staticFolder + staticFolderName) + staticFolder.length()).replaceAll("\\\\", "/");
        }

        return relativePath;
    }

    private boolean isResourceNotDirectory(Resource resource) {
        boolean answer = false;
        try {
            // A resource whose file cannot be opened counts as a directory and is excluded.
            answer = !resource.getFile().isDirectory();
        } catch (IOException ioe) {
            answer = false;
        }
        return answer;
    }
}
