package app.scan;

/** The analytics client's own record of its user. */
final class Registry extends User {
}
