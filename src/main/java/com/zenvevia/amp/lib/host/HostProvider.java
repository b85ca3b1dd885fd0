/*
 * Builds HTTPS service URLs from two string resources, an environment prefix and a base host name,
 * which the constructor reads once, in that order. setupEnvironment maps the prefix to an
 * environment. getUrl puts that prefix in front of the service prefix only outside production, so
 * production hosts carry no environment label.
 */
package com.zenvevia.amp.lib.host;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.google.inject.Inject;

public class HostProvider {
    private enum Environment {
        DEVELOPMENT, STAGING, UAT, PRODUCTION
    }

    private static final String DATA_PREFIX = "data";
    private static final String DEV_PREFIX = "dev";
    private static final String FF_PREFIX = "ff";
    private static final String SCORING_PREFIX = "scoring";
    private static final String STAGING_PREFIX = "staging";
    private static final String UAT_PREFIX = "uat";

    /**
     * Starts as PRODUCTION, but the constructor always overwrites it through setupEnvironment.
     */
    private Environment currentEnvironment = Environment.PRODUCTION;;
    private String currEnviroPrefix;
    private String baseHostName;

    @Inject
    public HostProvider() {
        setupEnvironment();
        setupBaseHostName();
    }

    public void setupEnvironment() {
        currEnviroPrefix = LibraryApplication.context.getString(R.string.host_environment_prefix);
        // A null or blank resource means production, and the prefix is cleared so it can never
        // reach a URL. Only the exact strings uat and staging select those environments; any other
        // value, dev included, falls to DEVELOPMENT.
        if (currEnviroPrefix == null || currEnviroPrefix.trim().length() == 0) {

            // No prefix means that this is production
            currentEnvironment = Environment.PRODUCTION;
            currEnviroPrefix = "";

        } else if (currEnviroPrefix.equals(UAT_PREFIX)) {
            currentEnvironment = Environment.UAT;
        } else if (currEnviroPrefix.equals(STAGING_PREFIX)) {
            currentEnvironment = Environment.STAGING;
        } else {
            currentEnvironment = Environment.DEVELOPMENT;
        }
    }

    public void setupBaseHostName() {
        baseHostName = LibraryApplication.context.getString(R.string.base_host_name);
    }

    public String getDataServiceUrl() {
        return getUrl(DATA_PREFIX);
    }

    public String getFFServiceUrl() {
        return getUrl(FF_PREFIX);
    }

    public String getScoringServiceUrl() {
        return getUrl(SCORING_PREFIX);
    }

    private String getUrl(String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(".");

        sb.append(baseHostName);

        // If it isn't production add the environment
        if (currentEnvironment != Environment.PRODUCTION) {
            sb.insert(0, currEnviroPrefix + ".");
        }

        sb.insert(0, "https://");

        return sb.toString();
    }

    public Environment getEnvironment() {
        return currentEnvironment;
    }

    public boolean isProduction() {
        return currentEnvironment == Environment.PRODUCTION;
    }
}
