/*
 * Fixes the build to the production environment and holds the protocol, host and path parts of the
 * service address.
 */
package svt.se.barnkanalen;

import svt.se.barnkanalen.utils.Constants;

public class EnvironmentConstants {

    public static final Constants.Environment environment = Constants.Environment.PRODUCTION;
    public static final String SVT__PROTOCOL = "https";
    public static final String SVT__HOSTNAME = "www.norsazo.se";
    public static final String SVT__PATHNAME = "barnkanalen/";
}
