/*
 * Extends Spring's bundle-backed message source so that the ow_messages bundle is always one of
 * its base names. It also gathers the English and French texts of each key into Message objects.
 * afterPropertiesSet has to run before getMessagesByKeyPrefix, because that method walks every
 * base name in both locales.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * This ResourceBundleMessageSource always adds the "ow_messages" base name to the configured ones, and can list the
 * English and French messages whose keys start with a given prefix.
 */
public class OfflineWETResourceBundleMessageSource extends ResourceBundleMessageSource implements InitializingBean {

    @Override
    public void afterPropertiesSet() {
        Set<String> baseNameSet = getBasenameSet();
        if (baseNameSet == null) {
            baseNameSet = new HashSet<>();
        }
        // Because base names are kept in a set, ow_messages appears only once even when it is
        // already configured.
        baseNameSet.add("ow_messages");
        setBasenames(baseNameSet.toArray(new String[baseNameSet.size()]));
    }

    public List<Message> getMessagesByKeyPrefix(String keyPrefix) {
        Map<String, Message> messageMap = new HashMap<>();

        List<Locale> locales = Arrays.asList(Locale.ENGLISH, Locale.FRENCH);

        // Messages are merged by key across bundles, so for the same key and locale a base name
        // visited later overwrites the earlier text; an empty prefix selects every key.
        for (String baseName : getBasenameSet()) {
            for (Locale locale : locales) {
                ResourceBundle bundle = getResourceBundle(baseName, locale);

                for (String key : bundle.keySet()) {
                    if (keyPrefix.equals("") || key.startsWith(keyPrefix)) {
                        Message message;
                        if (messageMap.containsKey(key)) {
                            message = messageMap.get(key);
                        } else {
                            message = new Message(key);
                        }
                        message.getBodyMap().put(locale, bundle.getString(key));
                        messageMap.put(key, message);
                    }
                }
            }
        }

        // The order of the returned list follows the HashMap, not the bundles or the keys.
        return new ArrayList<>(messageMap.values());
    }
}
