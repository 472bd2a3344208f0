// Stand-in (not Google's class): the calls of Play services' common API, under the name the first commit's GMS client code uses.
package app.scan;

/** The common API's calls; nothing in the first commit makes one. */
public interface ApiImpl {
}
