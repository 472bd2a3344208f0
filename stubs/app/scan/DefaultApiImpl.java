// Stand-in (not Google's class): the common API's implementation, under the name the first commit's GMS client code uses.
package app.scan;

final class DefaultApiImpl implements ApiImpl {
}
