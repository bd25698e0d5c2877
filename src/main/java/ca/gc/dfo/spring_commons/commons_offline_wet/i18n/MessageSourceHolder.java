/*
 * Keeps the MessageSource that Spring injects into this component in a static field, so that code
 * without injection can reach it through a static getter.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.i18n;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Utility class to have static access to the MessageSource component.
 *
 */
@Component
public class MessageSourceHolder {

    private static MessageSource messageSource = null;

    @Autowired
    public MessageSourceHolder(MessageSource messageSource) {
        MessageSourceHolder.messageSource = messageSource;
    }

    /**
     * Returns null until Spring has built this component.
     */
    public static MessageSource getMessageSource() {
        return messageSource;
    }

}
