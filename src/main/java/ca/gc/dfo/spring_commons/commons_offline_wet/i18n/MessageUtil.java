package ca.gc.dfo.spring_commons.commons_offline_wet.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * This is a utility wrapper for a MessageSource. It allows passing of parameters and html unescape as well.
 *
 */
public class MessageUtil {

    private final MessageSource messageSource;

    public MessageUtil(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Returns the localized text of the specified property key, or `??key_lang??` if not
     * found. (never returns null)
     *
     * @param key the resource to lookup
     * @return the string value or the key itself
     */
    public String getMessage(String key) {
        // All getMessage and getM overloads funnel into the five-argument getMessage at the end of
        // the class, with null for any omitted default message or parameters.
        return getMessage(key, null);
    }

  /**
   * Returns the localized text from the given HttpServletRequest for the specified property key, or `??key_lang??` if not
   * found. (never returns null)
   *
   * @param key the resource to lookup
   * @return the string value or the key itself
   */
  public String getMessage(HttpServletRequest request, String key) {
    return getMessage(request, key, null);
  }

    /**
     * Returns the localized text of the specified property key and removes any html tags, or `??key_lang??` if
     * not found. (never returns null)
     *
     * @param key          the resource to lookup
     * @param htmlUnescape if html should be taken out if present
     * @return the string value or the key itself
     */
    public String getMessage(String key, boolean htmlUnescape) {
        return getMessage(key, null, htmlUnescape);
    }

  /**
   * Returns the localized text from the given HttpServletRequest of the specified property key and removes any html tags, or `??key_lang??` if
   * not found. (never returns null)
   *
   * @param key          the resource to lookup
   * @param htmlUnescape if html should be taken out if present
   * @return the string value or the key itself
   */
  public String getMessage(HttpServletRequest request, String key, boolean htmlUnescape) {
    return getMessage(request, key, null, htmlUnescape);
  }

    /**
     * Returns the localized text of the specified property key, or the default text
     * if not found. (never returns null)
     *
     * @param key the resource to lookup
     * @return the string value or the string-value of defaultMessage
     */
    public String getMessage(String key, String defaultMessage) {
        return getMessage(key, defaultMessage, false);
    }

  /**
   * Returns the localized text from the given HttpServletRequest of the specified property key, or the default text
   * if not found. (never returns null)
   *
   * @param key the resource to lookup
   * @return the string value or the string-value of defaultMessage
   */
  public String getMessage(HttpServletRequest request, String key, String defaultMessage) {
    return getMessage(request, key, defaultMessage, false);
  }

    /**
     * Returns the localized text of the specified property key and removes any html tags, or the default text if
     * not found. (never returns null)
     *
     * @param key            the resource to lookup
     * @param defaultMessage the default string to use
     * @return the string value or the string-value of defaultMessage
     */
    public String getMessage(String key, String defaultMessage, boolean htmlUnescape) {
        return getMessage(key, defaultMessage, htmlUnescape, (Object[]) null);
    }

  /**
   * Returns the localized text for the given HttpServletRequest of the specified property key and removes any html tags, or the default text if
   * not found. (never returns null)
   *
   * @param key            the resource to lookup
   * @param defaultMessage the default string to use
   * @return the string value or the string-value of defaultMessage
   */
  public String getMessage(HttpServletRequest request, String key, String defaultMessage, boolean htmlUnescape) {
    return getMessage(request, key, defaultMessage, htmlUnescape, (Object[]) null);
  }

    /**
     * Returns the localized text of the specified property key and removes any html tags and uses the object values as parameters, or the default text if
     * not found. (never returns null)
     * For all parameters, use the key `{n}` where n is the number of the parameter (starting with 0).
     *
     * @param key            the resource to lookup
     * @param defaultMessage the default string to use
     * @param htmlUnescape   if html should be taken out if present
     * @param params         the list of parameters to use in order
     * @return the string value or the string-value of defaultMessage
     */
    public String getMessage(String key, String defaultMessage, boolean htmlUnescape, Object... params) {
        // Passing a null request means only the LocaleContextHolder locale is used, with no
        // path-based override.
        return getMessage(null, key, defaultMessage, htmlUnescape, params);
    }

    /**
     * The getM overloads take the request bound to the current thread, so the path language
     * applies without passing the request in.
     */
    public String getM(String key) {
        return getM(key, null);
    }

    public String getM(String key, boolean htmlUnescape) {
        return getM(key, null, htmlUnescape);
    }

    public String getM(String key, String defaultMessage) {
        return getM(key, defaultMessage, false);
    }

    public String getM(String key, String defaultMessage, boolean htmlUnescape) {
        return getM(key, defaultMessage, htmlUnescape, (Object[]) null);
    }

    public String getM(String key, String defaultMessage, boolean htmlUnescape, Object... params) {
      // This requires a thread with a bound servlet request. Otherwise getRequestAttributes
      // returns null and the cast call throws.
      HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
      return getMessage(request, key, defaultMessage, htmlUnescape, params);
    }

    /**
     * Locale precedence: a servlet path starting with "/fra" or "/eng" overrides the
     * LocaleContextHolder locale. Any other path keeps the context locale.
     */
    public String getMessage(HttpServletRequest request, String key, String defaultMessage, boolean htmlUnescape, Object... params) {
      Locale locale = LocaleContextHolder.getLocale();
      if (request != null) {
        //check if the path is fra vs eng
        String servletPath = request.getServletPath();
        if (servletPath.startsWith("/fra"))
          locale = Locale.forLanguageTag("fr");
        else if (servletPath.startsWith("/eng"))
          locale = Locale.forLanguageTag("en");
      }

      if (defaultMessage == null) {
          // The placeholder shows the missing key and language, e.g. key "app.title" in French
          // gives "??app.title_fr??". Because a default is always supplied, the message source
          // returns it instead of throwing, so the result is never null.
          defaultMessage = "??" + key + "_" + locale.getLanguage().toLowerCase() + "??";
      }

      String message ;
      // An empty parameter array is treated the same as no parameters.
      if (params != null && params.length > 0) {
        message = messageSource.getMessage(key, params, defaultMessage, locale);
      } else {
        message = messageSource.getMessage(key, null, defaultMessage, locale);
      }

      if (htmlUnescape) {
          // Jsoup keeps only the text, dropping tags and decoding entities, e.g. "<b>A &amp;
          // B</b>" becomes "A & B". This also applies to a default message.
          message = Jsoup.parse(message).text();
      }
      return message;
    }
}
