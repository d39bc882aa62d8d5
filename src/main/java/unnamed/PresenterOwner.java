/*
 * Lets a presenter attach itself to its view, and lets list code get the presenter back from that
 * view.
 */
package unnamed;

/**
 * A view that a {@link ProfilePresenter} drives.
 */
public interface PresenterOwner<H, P> {
    void setPresenter(ProfilePresenter<H, P> presenter);

    /**
     * The presenter set, or null before one is.
     */
    ProfilePresenter<H, P> getPresenterOrNull();
}
