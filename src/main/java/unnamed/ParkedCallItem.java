/*
 * Holds one parking list entry whose identity rests on the number alone, so sets and list lookups
 * treat entries with different names as the same entry.
 */
package unnamed;

import java.util.Objects;

/**
 * A line of the dialer's parking list: a parking spot or a pickup line, with the name it is shown
 * under. Two items are the same line when their numbers are the same.
 */
public final class ParkedCallItem {

    private final String number;
    private final String name;

    public ParkedCallItem(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // A null number equals another null number, and hashCode hashes only the number so that it
        // agrees with equals.
        return other instanceof ParkedCallItem && Objects.equals(number, ((ParkedCallItem) other).number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }
}
