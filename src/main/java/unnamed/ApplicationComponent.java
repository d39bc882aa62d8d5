package unnamed;

/**
 * Marks the Application object that hosts the app's components.
 */
public interface ApplicationComponent {
}
