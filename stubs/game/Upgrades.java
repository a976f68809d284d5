package game;

/**
 * Stand-in for the phone's purchase service (paid unlocks bought by SMS or
 * the operator's billing). It sells nothing: every item stays unpaid.
 */
public final class Upgrades {
    private final boolean[] bought = new boolean[32];

    public boolean has(int id) {
        return bought[id];
    }

    // The real service asked the player to buy the item; here nothing is sold.
    public void use(int id) {
    }

    // Only tests mark an item as bought.
    void markBought(int id) {
        bought[id] = true;
    }
}
