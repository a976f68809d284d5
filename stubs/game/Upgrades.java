package game;

/**
 * Stand-in for the phone's purchase service (paid unlocks bought by SMS or
 * the operator's billing). It sells nothing: every item stays unpaid.
 */
public final class Upgrades {
    public boolean has(int id) {
        return false;
    }

    // The real service asked the player to buy the item; here nothing is sold.
    public void use(int id) {
    }
}
