package unnamed;

import java.util.Collection;

/**
 * A collection of {@link ProfileItem} elements.
 */
public interface CredentialsCollection extends Collection<ProfileItem>, ProfileIterable {
}
