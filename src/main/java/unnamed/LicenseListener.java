package unnamed;

/**
 * What SubscriptionCanvas calls back once the licence check has an outcome.
 */
public interface LicenseListener {

    void startGame(boolean resumed);

    void exitApplication();
}
