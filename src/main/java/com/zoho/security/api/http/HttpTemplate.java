/*
 * Builds a named set of URL rules from a configuration node. The constructor reads the template
 * name and rejects the reserved "ALL_URL_RULE" before anything is loaded. It then gathers the DOM
 * element behind every "urls" child and passes those elements, together with this template, to
 * RuleSetParser.initURLRuleSet. Rules, pattern rules and the router all live in the URLRuleStore,
 * and the public accessors just delegate to it. The gathered elements are kept after parsing until
 * clearElements drops them.
 */
package com.zoho.security.api.http;

import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.URLRuleStore;
import com.adventnet.iam.security.URLType;
import com.zoho.security.api.grpc.GrpcRuleSchemas;
import com.zoho.security.api.route.RouteSegment;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.sf.urlrouter.SFURLRouter;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class HttpTemplate {
	  private static final Logger LOGGER = Logger.getLogger(HttpTemplate.class.getName());

    private final static String TAG_SECURITY = "security";

    private final static String TAG_URLS = "urls";

    public static final String ALL_URL_RULE = "ALL_URL_RULE";

    private final String name;

    private final URLRuleStore urlRuleStore = new URLRuleStore();

    /**
     * Holds the same Element objects that were given to the rule parser, in the order the "urls"
     * children were returned.
     */
    private List<Element> urlElements = new ArrayList<Element>();

    public HttpTemplate(DataFormat dataFormat, SecurityFilterProperties sfProps) throws ConfigValidationException {
        name = GrpcRuleSchemas.TEMPLATE_NAME.getValidValueFrom(dataFormat);
        // The reserved name is turned down here, so a bad name fails before any rule parsing takes
        // place.
        if("ALL_URL_RULE".equals(name)) {
            throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, "name", name, "'ALL_URL_RULE' is a reserved keyword and cannot be used as an http-template name");
        }
        loadUrlRules(dataFormat, sfProps);
    }

    public String getName() {
        return name;
    }

    public URLRuleStore getUrlRuleStore() {
        return urlRuleStore;
    }

    public Map<String, URLRule> getUrlRuleMap() {
        return urlRuleStore.getUrlRuleMap();
    }

    public Map<Pattern, URLRule> getUrlPatternRuleMap() {
        return urlRuleStore.getUrlPatternRuleMap();
    }

    public void addURLRule(String url, URLRule rule, List<RouteSegment> segments) {
        urlRuleStore.addURLRule(url, rule, segments);
    }

    public URLRule getURLRuleForInit(String uri, URLType urlType, List<RouteSegment> segments, boolean changeKey) {
        return urlRuleStore.getURLRuleForInit(uri, urlType, segments, changeKey);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void loadUrlRules(DataFormat dataFormat, SecurityFilterProperties sfProps) throws ConfigValidationException {
        final Collection<DataFormat> urlsChildren = dataFormat.getAllChildAsFormat(TAG_URLS);
        // A template must have at least one "urls" child; null and empty both end in
        // INVALID_CONFIG_VALUE.
        if (urlsChildren != null && !urlsChildren.isEmpty()) {
            List<Element> securityRoot = createSecurityRoot(urlsChildren);
            
            RuleSetParser.initURLRuleSet(sfProps, securityRoot, this);
            
            // The elements are stored only after initURLRuleSet returns, so a parse failure leaves
            // urlElements empty.
            this.urlElements.addAll(securityRoot);
        } else {
            throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, "http-template", "", "HTTP template is empty");
        }
    }
    
    /**
     * Each DataFormat's original object is cast to Element, so every child must be backed by a DOM
     * element or a ClassCastException follows.
     */
    private static List<Element> createSecurityRoot(Collection<DataFormat> urlsChildren) {
        List<Element> elements = new ArrayList<>();
        
        Iterator<DataFormat> iterator = urlsChildren.iterator();
        while(iterator.hasNext()) {
            DataFormat urlsDf = iterator.next();
            Element urlsElement = (Element) urlsDf.getOriginal();
            elements.add(urlsElement);
        }
        return elements;
    }

    public SFURLRouter getSfURLRouter() {
        return urlRuleStore.getSfURLRouter();
    }

    public List<Element> getUrlElements() {
        return urlElements;
    }

    public void emptyPathParamRegexKeyMap() {
        urlRuleStore.emptyPathParamRegexKeyMap();
    }

    /**
     * Only the retained elements are dropped; rules already held in urlRuleStore stay in place.
     */
    public void clearElements() {
        this.urlElements.clear();
    }
}
