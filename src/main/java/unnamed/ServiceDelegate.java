package unnamed;

/**
 * What a build of the app adds to the SIP service (RootService creates it on start).
 */
public interface ServiceDelegate {
}
