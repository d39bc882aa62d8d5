/*
 * Exposes one string value that implementers return on request.
 */
package unnamed;

public interface HasValue {

	String getValue();
}
