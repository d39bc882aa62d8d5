package unnamed;

import java.nio.file.Path;
import java.util.Iterator;

/**
 * A node in a tree of paths, holding its path, an associated value and its parent node.
 */
public final class PathNode {
    public final Path path;
    public final PathNode parent;
    /**
     * Null until setChildren is called. Being an iterator, the children can be walked only once.
     */
    public Iterator<PathNode> children;
    /**
     * May be null, and so may parent for a node without a parent.
     */
    public final Object value;

    public PathNode(Path path, Object obj, PathNode pathNode) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.value = obj;
        this.parent = pathNode;
    }

    public final Iterator<PathNode> getChildren() {
        return this.children;
    }

    public final Object getValue() {
        return this.value;
    }

    public final PathNode getParent() {
        return this.parent;
    }

    public final Path getPath() {
        return this.path;
    }

    public final void setChildren(Iterator<PathNode> it) {
        this.children = it;
    }
}
