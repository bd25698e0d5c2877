/*
 * Fetches an English and a French footer page from a configurable base location, keeps them in
 * memory and serves the one matching a page language. populate does the download and must run
 * before getWetFooter, which otherwise returns null. A failed or missing download is replaced by a
 * fixed error footer.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.services;

import ca.gc.dfo.spring_commons.commons_web.api.Populator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Class that downloads and caches the WET footer dependencies.
 *
 */
@Service
public class WetFooterService implements Populator {
    private static final String DEFAULT_FOOTER = "<div class=\"container\"><nav role=\"navigation\">Error: footer could not be downloaded, a new attempt will be made overnight.</nav></div>";
    public static final String DEFAULT_WET_FOOTER_BASEPATH = "https://static-host.example/share/includes/wet/footer-wet4-";
    
    @Autowired
    private Environment env;
    
    /**
     * Filled only by populate; read by getWetFooter.
     */
    private String engFooter;
    private String fraFooter;
 
    @Override
    public void populate() {
        try {
            // Each URL is this base plus the language code and ".html", so the default base gives
            // a URL ending in "footer-wet4-eng.html".
            String footerPath = env.getProperty("wet.template-footer-base-path", DEFAULT_WET_FOOTER_BASEPATH);
            // The results go into locals first, so if either download throws, the catch below sets
            // both fields to the default.
            String engFooter = downloadFooter(footerPath, "eng");
            String fraFooter = downloadFooter(footerPath, "fra");
            
            if (engFooter != null) {
                this.engFooter = engFooter;
            } else {
                this.engFooter = DEFAULT_FOOTER;
            }
            
            if (fraFooter != null) {
                this.fraFooter = fraFooter;
            } else {
                this.fraFooter = DEFAULT_FOOTER;
            }
                        
        } catch (Exception e) {
            logger.error("ERROR: Failed to download footer file(s): " + e.getMessage(), e);
            this.engFooter = DEFAULT_FOOTER;
            this.fraFooter = DEFAULT_FOOTER;
        }
    }

    /**
     * Only "fra", in any case such as "FRA", selects French; null or any other value gives the
     * English footer.
     */
    public String getWetFooter(String pageLang) {
        String footer = engFooter;
        
        if (pageLang != null && pageLang.toLowerCase().equals("fra")) {
            footer = fraFooter;
        }
        
        return footer;
    }
    
    private String downloadFooter(String basePath, String lang) throws IOException {
        String path = basePath + lang + ".html";
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] footerData;
        
        try {
            URL url = new URL(path);
            url.openConnection();
            is = url.openStream();
            
            // The stream is copied in 10240-byte chunks until read returns -1 at end of stream.
            byte[] byteChunk = new byte[10240];
            baos = new ByteArrayOutputStream();
            int n;

            while ( (n = is.read(byteChunk)) > 0 ) {
                baos.write(byteChunk, 0, n);
            }
            
            footerData = baos.toByteArray();
        } finally {
            if (is != null) { is.close(); }
            if (baos != null) { baos.close(); }
        }
        
        // The bytes are decoded as UTF-8.
        return (footerData != null ? new String(baos.toByteArray(), StandardCharsets.UTF_8) : null);
    }
    
    private static final Logger logger = LoggerFactory.getLogger(WetFooterService.class);
}
