package ca.gc.dfo.spring_commons.commons_offline_wet.i18n;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One message key with its body in each locale. toString gives the JavaScript object literal
 * written by ScriptMessagesController, such as {en:'Save',fr:'Enregistrer'}.
 */
public class Message {

    private final String key;
    private final Map<Locale, String> bodyMap = new LinkedHashMap<>();

    public Message(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Map<Locale, String> getBodyMap() {
        return bodyMap;
    }

    @Override
    public String toString() {
        return bodyMap.entrySet().stream()
                .map(body -> body.getKey().getLanguage() + ":'" + toScriptLiteral(body.getValue()) + "'")
                .collect(Collectors.joining(",", "{", "}"));
    }

    /**
     * Escapes text for use inside a single-quoted JavaScript string literal
     */
    private String toScriptLiteral(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
}
