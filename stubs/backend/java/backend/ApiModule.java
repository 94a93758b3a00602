// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers; see stubs/backend/README.md.
package backend;

/**
 * One feature area of the stand-in backend (account, contacts, groups, ...). Each area is its own
 * class; {@link BackendServer} lists them and calls {@link #register} once at start-up. All areas
 * share the one {@link Store}; per-user data of a new area goes into {@link Store#area}.
 */
public interface ApiModule {
    /**
     * Adds this area's routes to {@code routes} and, if the real service gathers some of this
     * area's data outside the app (e.g. signatures captured from mail), its seeders to
     * {@code seeds} (served as {@code POST /__seed/{area}}).
     */
    void register(Router routes, SeedApi seeds, Store store);
}
