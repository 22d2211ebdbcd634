package lib.core.data.model;

public class Forum {
	public String id;
	public String name;
	/**
	 * "-1" for a top-level forum.
	 */
	public String parentId;
	public boolean hasNewPost;
	/**
	 * A forum that only holds sub-forums and no topics of its own.
	 */
	public boolean subOnly;

	/**
	 * The name, as forum lists show it.
	 */
	@Override
	public String toString() {
		return name;
	}
}
