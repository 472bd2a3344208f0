// Stand-in (not Google's class): the flags of Firebase measurement's service configuration that the app's tasks ask about.
package app.scan;

enum ConfigFlags {
    CONSENT
}
