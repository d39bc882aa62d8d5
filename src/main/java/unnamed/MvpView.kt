/*
 * A view gets its presenter through setPresenter instead of creating it.
 */
package unnamed

/**
 * A view of the MVP screens: it is handed the presenter that drives it.
 */
interface MvpView<P> {
    fun setPresenter(presenter: P)
}
