/* Stand-in for the Confluence host: how far a legacy macro's body is rendered before the macro sees it. */
package com.atlassian.renderer.v2;

public final class RenderMode {

	public static final RenderMode COMPATIBILITY_MODE = new RenderMode("COMPATIBILITY_MODE");
	public static final RenderMode INLINE = new RenderMode("INLINE");
	public static final RenderMode NO_RENDER = new RenderMode("NO_RENDER");

	private final String name;

	private RenderMode(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
