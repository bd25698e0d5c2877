/*
 * Generates a jQuery script that defines client-side messages in English and French and adds
 * $.messages and $.getMessage. Built-in entries come first, followed by every message from
 * OfflineWETResourceBundleMessageSource whose key has the configured prefix. The script is built
 * on the first request and kept in the script field for all later ones.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.controllers;

import ca.gc.dfo.spring_commons.commons_offline_wet.i18n.Message;
import ca.gc.dfo.spring_commons.commons_offline_wet.i18n.OfflineWETResourceBundleMessageSource;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ScriptMessagesController {

	public static final String MESSAGE_SCRIPT_PATH = "/messages.js";

	/**
	 * Prefix of the keys copied into the script; it is 'js.' when scripts.messages.prefix is
	 * unset.
	 */
	@Value("${scripts.messages.prefix:js.}")
	private String scriptMessagePrefix;

	@Autowired
	private OfflineWETResourceBundleMessageSource messageSource;

	/**
	 * The built script; null until the first request, and later changes to the message source are
	 * not reflected in it.
	 */
	private String script;

	@RequestMapping(value = MESSAGE_SCRIPT_PATH, method = RequestMethod.GET, produces="text/javascript")
    @ResponseBody
    public String scriptMessages(){

		// the script is generated once and reused afterwards
		if(script == null) {

			List<Message> prefixedMessages = messageSource.getMessagesByKeyPrefix(scriptMessagePrefix);

			StringBuilder m = new StringBuilder();
			m.append("(function($) {");
			m.append("var aM = [];");
			m.append("aM['loading']={en:'Processing...',fr:'En traitement...'};");
			m.append("aM['confirm']={en:'Confirm Action',fr:'Confirmer l&apos;action'};");
			m.append("aM['prompt']={en:'Prompt',fr:'Sollicitation'};");
			m.append("aM['ok']={en:'OK',fr:'Accord&eacute;'};");
			m.append("aM['cancel']={en:'Cancel',fr:'Annuler'};");
			m.append("aM['yes']={en:'Yes',fr:'Oui'};");
			m.append("aM['no']={en:'No',fr:'Non'};");
			m.append("aM['please_wait']={en:'Please wait',fr:'S&apos;il vous pla&icirc;t, attendez'};");
			m.append("aM['online']={en:'Connected',fr:'Connect&eacute;'};");
			m.append("aM['offline']={en:'Disconnected',fr:'D&eacute;connect&eacute;'};");
			m.append("aM['online.info']={en:'Connected: an internet connection and successful communication with the server has been confirmed.',fr:'Connect&eacute;: une connexion Internet et une communication r&eacute;ussie avec le serveur ont &eacute;t&eacute; confirm&eacute;es.'};");
			m.append("aM['offline.info']={en:'Disconnected: you either do not have an internet connection, you are not connected to the ACME network or the server is down.',fr:'D&eacute;connect&eacute;: vous ne disposez pas d&apos;une connexion Internet, vous n&apos;&ecirc;tes pas connect&eacute; au r&eacute;seau du ACME ou le serveur est en panne.'};");
			m.append("aM['db.error']={en:'DB Error: {0}',fr:'BD Erreur: {0}'};");
			m.append("aM['warning.no_persistant_storage']={en:'While persistent storage remains disabled, clearing your browser history/cache will delete your local data!',fr:'Tant que le stockage persistant reste d&eacute;sactiv&eacute;, l&apos;effacement de l&apos;historique / du cache de votre navigateur Web supprimera vos donn&eacute;es locales!'};");
			m.append("aM['textarea.nbr_remaining']={en:' character(s) remaining',fr:' caract&egrave;re(s) restant'};");

			// append the messages whose keys carry the configured prefix
			prefixedMessages.forEach( pm -> resolveMessageInitStatement(pm, m));

			// Prefixed messages are written after the built-ins, so one whose key equals a
			// built-in key replaces it when the script runs.
			m.append("$.extend({");
			m.append("messages: aM,");
			m.append("getMessage: function(key, args) {");
			// Picks the entry for the page's html lang attribute, so built-ins give text only for
			// 'en' and 'fr'; an unknown key yields '??key??'.
			m.append("var message = key in $.messages ? $.messages[key][$('html')[0].lang] : '??' + key + '??';");
			m.append("if (args !== undefined && args !== null) {");
			m.append("for (x=0;x<args.length;x++) {");
			// JavaScript replace with a string swaps only the first '{x}'. For example, 'DB Error:
			// {0}' with args ['timeout'] gives 'DB Error: timeout'.
			m.append("message = message.replace('{'+x+'}',args[x]);");
			m.append("}");
			m.append("}");
			m.append("return message;");
			m.append("}");
			m.append("});");
			m.append("}(jQuery));");

			script = m.toString();
		}

		return script;
    }

	/**
	 * Writes aM['key']= followed by the Message's toString() and a semicolon, so the script parses
	 * only if that string is a JavaScript expression such as the {en:...,fr:...} objects above.
	 */
	private void resolveMessageInitStatement(Message prefixedMessage, StringBuilder m) {

		m.append("aM['");
		m.append(prefixedMessage.getKey());
		m.append("']=");
		m.append(prefixedMessage.toString());
		m.append(";");
	}
}
